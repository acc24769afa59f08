/*
 * Carries a third-party account's name, id and age, and turns them into a JSON string for the
 * game.
 */
package com.fenvabex.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed-in third-party account, as handed to the game.
 */
public class ThridAccount {

    private String userName;
    private String userId;
    private int age;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The anti-addiction age range of the account. */
    public void setAge(int age) {
        this.age = age;
    }

    /** The account as JSON: {"userName":…,"userId":…,"age":…}. */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null name or id becomes an empty string, so the keys are always present; age is 0
        // until set.
        json.put("userName", userName == null ? "" : userName);
        json.put("userId", userId == null ? "" : userId);
        json.put("age", age);
        return json.toString();
    }
}
