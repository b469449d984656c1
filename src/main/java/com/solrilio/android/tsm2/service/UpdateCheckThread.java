/*
 * Asks an update server for version details on its own thread and prepares the update prompt. It
 * sends a GET to the receiver's URL and parses the JSON body. It writes the version name, a
 * formatted update message and the upgrade URL into the receiver's fields, then posts message 0 to
 * the receiver's handler after 200 ms to show the dialog. Network failures only print a stack
 * trace, JSON failures are logged as warnings, and in both cases no dialog is requested.
 */
package com.solrilio.android.tsm2.service;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update 確認スレッド クラス
 *
 */
final class UpdateCheckThread extends Thread {

	final MessageReceiver receiver;

	UpdateCheckThread (final MessageReceiver receiver) {
		
		super();
		
		this.receiver = receiver;
	}

    @Override
    public void run() {

        // Stays empty for any non-200 status, so the JSONObject parse below throws JSONException
        // and the thread ends without posting.
        String responseStr = "";
        HttpClient client = new DefaultHttpClient();

        try {
            HttpGet httpGet = new HttpGet(receiver.url);

            httpGet.addHeader("Content-Type", "application/json");
            httpGet.addHeader("User-Agent", "imgfornote");

        	receiver.logger.info("Json begin to server.");
        	
            HttpResponse response = client.execute(httpGet);

        	receiver.logger.info("Json response to server.");       	
        	
            int stateCode = response.getStatusLine().getStatusCode();
            if (stateCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                responseStr = EntityUtils.toString(entity, "utf-8");
            }
            
            receiver.logger.info("responseStr: " + responseStr);
            
            JSONObject jsonObj = new JSONObject(responseStr);

            receiver.versionName = jsonObj.getString("versionName");
            
        	receiver.logger.info("Responsed versionName: " + receiver.versionName);
            
            String respDes = jsonObj.getString("description");
            
        	receiver.logger.info("Responsed description: " + respDes);
            
            // An empty description leaves updateMessage as it was, but the URL is still read and
            // the dialog still posted.
            if (null != respDes && respDes.length() > 0) {
            	
                // Each semicolon-separated item becomes its own indented line; for example "Fix
                // A;Fix B" yields two lines, each starting with four spaces and ending in a
                // newline.
                String[] des = respDes.split(";");
                
                StringBuffer sb = new StringBuffer();
                
                if (null != des) {
                    for (int i = 0; i < des.length; i++) {
                        sb.append("    ").append(des[i]);
                        sb.append("\n");
                    }
                    
                    receiver.updateMessage = "    " + receiver.resources.getString(R.string.new_verName) + receiver.versionName + "\n\n" + sb.toString();
                    
                    Log.v("updateDes: ", receiver.updateMessage);
                }

            }
            // 升级地址
            receiver.upgradeUrl = jsonObj.getString("upgradeURL");
            
        	receiver.logger.info("Responsed updateUrl: " + receiver.upgradeUrl);            
            // 弹出对话框
        	receiver.handler.sendEmptyMessageDelayed(0, 200);
       	
        } catch (IOException e) {
            e.printStackTrace();
            
        } catch (JSONException e){
			receiver.logger.warn("Failed to json,error msg: " + e.getMessage());
        }
    }
}
