/*
 * On creation, a worker thread requests a fixed device URL carrying a custom command, parses the
 * XML reply into maps keyed by "String" through SaxService, and logs each map. Nothing is shown on
 * screen or kept.
 */
package com.tortetec.DaZhong;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tortetec.util.HttpUtilXml;
import com.tortetec.util.SaxService;
import com.tortetec.util.Util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class ReslutionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reslution);
        // The network request runs off the main thread, as Android requires; any exception from
        // parsing ends the loop with nothing reported.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = "http://" + Util.getDeciceIP() + "/Novatek/Movie/2017_0223_173101_001.MP4?custom=1&cmd=4005";
                InputStream xml = HttpUtilXml.getXML(path);
                try {
                    // Each map holds one parsed value under the "String" key.
                    List<HashMap<String, String>> list = SaxService.readXML(xml, "String");
                    for (HashMap<String, String> map : list) {
                        String value = map.get("String");
                        System.out.println(map.toString());
                        Log.e("----------------", value + "--------" + map.toString());
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }
}
