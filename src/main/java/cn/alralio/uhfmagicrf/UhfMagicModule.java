/*
 * Exposes the RFID reader to uni-app JavaScript: each annotated method passes its arguments
 * unchanged to the shared UhfManager singleton, so every page drives the same reader state.
 * Results come back in one of two ways. Commands answer once through the callback given with the
 * call. Tag reads and log lines arrive as repeated events on the callback registered with
 * setCallback. init must run before the commands that talk to the reader, since it opens that
 * reader, and close undoes init.
 */
package cn.alralio.uhfmagicrf;

import cn.alralio.uhfmagicrf.api.UhfManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class UhfMagicModule extends UniModule {
    @UniJSMethod
    public void init (JSONObject param){
        // Passes the page's context, which UhfManager keeps for registering and later
        // unregistering the scan-key receiver.
        UhfManager.getInstance().init(mUniSDKInstance.getContext(),param);
    }

    @UniJSMethod
    public void setCallback(UniJSCallback callback) {
        UhfManager.getInstance().setCallback(callback);
    }

    @UniJSMethod
    public void getFirmware(UniJSCallback callback){
        UhfManager.getInstance().getFirmware(callback);
    }

    @UniJSMethod
    public void setOutputPower(int dbm,UniJSCallback callback){
        UhfManager.getInstance().setOutputPower(dbm,callback);
    }

    /**
     * true starts and false pauses the background scan loop; tags arrive as onEpc events on the
     * registered callback, not through a return value.
     */
    @UniJSMethod
    public void inventoryRealTime(boolean param) {
        UhfManager.getInstance().inventoryRealTime(param);
    }

    /**
     * Has no callback of its own; the tags from the first non-empty read arrive once as an
     * onInventoryOnce event.
     */
    @UniJSMethod
    public void inventoryOnce() {
        UhfManager.getInstance().inventoryOnce();
    }


    /**
     * epc is a hex string; it is converted to bytes before it reaches the reader.
     */
    @UniJSMethod
    public void selectEPC(String epc){
        UhfManager.getInstance().selectEPC(epc);
    }

    @UniJSMethod
    public void readFrom6C(JSONObject param,UniJSCallback callback) {
        UhfManager.getInstance().readFrom6C(param,callback);
    }

    @UniJSMethod
    public void writeTo6C(JSONObject param,UniJSCallback callback) {
        UhfManager.getInstance().writeTo6C(param,callback);
    }

    @UniJSMethod
    public void setWorkArea(int area,UniJSCallback callback){
        UhfManager.getInstance().setWorkArea(area,callback);
    }

    @UniJSMethod
    public void getFrequency(UniJSCallback callback){
        UhfManager.getInstance().getFrequency(callback);
    }

    @UniJSMethod
    public void setFrequency(JSONObject param,UniJSCallback callback){
        UhfManager.getInstance().setFrequency(param,callback);
    }

    @UniJSMethod
    public void lock6C(JSONObject param,UniJSCallback callback){
        UhfManager.getInstance().lock6C(param,callback);
    }

    /**
     * pwd is a hex string, converted to bytes like the other commands' passwords.
     */
    @UniJSMethod
    public void kill6c(String pwd,UniJSCallback callback){
        UhfManager.getInstance().kill6c(pwd,callback);
    }


    @UniJSMethod
    public void close() {
        UhfManager.getInstance().close();
    }

    @UniJSMethod
    public void setSensitivity(int param){
        UhfManager.getInstance().setSensitivity(param);
    }
}
