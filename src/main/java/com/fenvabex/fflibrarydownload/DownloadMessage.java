/*
 * Gathers one download log record as plain string fields and turns it into a single flat JSON
 * object whose keys are the field names. The setters do no checking and may run in any order or
 * more than once, and the last value wins. Numbers such as lengths and times must already be text.
 * Nothing in the class sends the record or fills any field itself, so a caller sets what it knows
 * and then calls toJson.
 */
package com.fenvabex.fflibrarydownload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The download log record that {@link DownloadTask} posts to {@code <upload_url>/downloaderrfileinfo}.
 * Every field is text; {@link #toJson()} names each field as its setter does.
 */
public class DownloadMessage {

    private String ip;
    private String begintime;
    private String code_version;
    private String deviceid;
    private String game_pause;
    private String country;
    /**
     * The lengths are text, so the JSON carries them quoted, for example "1048576" rather than
     * 1048576.
     */
    private String total_length;
    private String uploadtime;
    private String endpoint;
    private String current_length;
    private String error_msg;
    private String endtime;
    /**
     * The md5 value is whatever text the caller supplies; nothing here computes or compares it.
     */
    private String md5;
    private String downloaded;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setBegintime(String begintime) {
        this.begintime = begintime;
    }

    public void setCode_version(String code_version) {
        this.code_version = code_version;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    /** "1" while the game is in front, "0" for the report sent when it goes to the background. */
    public void setGame_pause(String game_pause) {
        this.game_pause = game_pause;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setTotal_length(String total_length) {
        this.total_length = total_length;
    }

    public void setUploadtime(String uploadtime) {
        this.uploadtime = uploadtime;
    }

    /** "0" for a resumed download, "1" for one that started at byte 0. */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setCurrent_length(String current_length) {
        this.current_length = current_length;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /** "0" when the file was downloaded and verified, "1" otherwise. */
    public void setDownloaded(String downloaded) {
        this.downloaded = downloaded;
    }

    /** The record as JSON text; unset fields are left out. */
    public String toJson() throws JSONException {
        // JSONObject.put with a null value removes the key instead of storing null, which is why a
        // field that was never set does not appear.
        JSONObject json = new JSONObject();
        json.put("ip", ip);
        json.put("begintime", begintime);
        json.put("code_version", code_version);
        json.put("deviceid", deviceid);
        json.put("game_pause", game_pause);
        json.put("country", country);
        json.put("total_length", total_length);
        json.put("uploadtime", uploadtime);
        json.put("endpoint", endpoint);
        json.put("current_length", current_length);
        json.put("error_msg", error_msg);
        json.put("endtime", endtime);
        json.put("md5", md5);
        json.put("downloaded", downloaded);
        return json.toString();
    }
}
