/*
 * Keeps a fixed set of device ids, built once in the static block, and answers whether a given id
 * is in it. isErrorDevice treats a null or empty id as a match. For a listed id it also sends an
 * analytics event carrying the id and its stored value. Any failure while sending is swallowed, so
 * the check result is unaffected. All members are static.
 */
package com.pelverix.task;

import com.pelverix.base.SupperApplication;
import com.umeng.analytics.MobclickAgent;

import commonutil.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ErrorDeviceChecker implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Ids are the keys and every value is "1". The value is read back only as the payload of the
     * analytics event.
     */
    private static HashMap<String, String> errorDeviceMap = new HashMap<String, String>();

    static
    {
        List<String> tmpLst = new ArrayList<String>();

        tmpLst.add("1342b9ddd3ae8c089e467146d00f0d9f");
        tmpLst.add("ecf6fded71bf88c38edfec893e6b55e3");
        tmpLst.add("77e0722657eb47532facf6311b004459");
        tmpLst.add("136f6ea8be2ae5671af2a95ffde8eaa5");
        tmpLst.add("5d77109e90e55f242e6f1fe1ad5de0f9");
        tmpLst.add("b200e6bf129766a0687520a9730fadf1");
        tmpLst.add("d9c220382e9460745a12b7f1c5c6ca35");
        tmpLst.add("ad2f748d2299b9aa5439b0b831cbfe1a");
        tmpLst.add("2dfe641a793fc145a0b523aec95723c9");
        tmpLst.add("3c56e5786fd131b9e19113e4a93cd073");
        tmpLst.add("edb2cadc892b32388c9d3fa1a053ee93");
        tmpLst.add("1d6fc10dde05a463b0f01ba6be8fa5b3");
        tmpLst.add("dd9278123e41509459ddd98773eb1a28");
        tmpLst.add("8a205378fb9eff352babc44c2418eccf");
        tmpLst.add("d07f3e3beda75311ecac420c8e7505af");
        tmpLst.add("d878a615b30df65c6e44516da8c28002");
        tmpLst.add("a5de63d913d80ecbac93975c471f8234");
        tmpLst.add("b8ded43c86cdcacbe3664d7a1cefa4cb");
        tmpLst.add("a84d55347c5402b9dda310743b562c0e");
        tmpLst.add("dd568edab0f5ed7a1a288715ca33621f");
        tmpLst.add("4222ad5a7a294f0bf7ae071051718533");
        tmpLst.add("2be717e384ab1be95effb18180e347f4");
        tmpLst.add("b9fa0d8848c04310f70f4d5c2a3d3bbd");
        tmpLst.add("b95e7066f5c44c78f71fcc257791fd04");
        tmpLst.add("a545c207d511d7652df5c663a3b56281");
        tmpLst.add("1d2f883fa246a1d6bc5c13275f2db85f");

        errorDeviceMap = new HashMap<String, String>();
        for (String deviceId : tmpLst)
        {
            // A duplicate id in the list would collapse into one key.
            errorDeviceMap.put(deviceId, "1");
        }
        // The list is only needed to fill the map, so it is emptied once the map holds every id.
        tmpLst.clear();

    }

    /**
     * 判断设备是否在错误设备列表中（设备ID为空时也视为错误设备）
     */
    public static boolean isErrorDevice(String deviceId)
    {
        // A null or empty id returns true without sending any event.
        if (StringUtil.isEmpty(deviceId))
            return true;
        boolean f = errorDeviceMap.containsKey(deviceId);
        if (f)
        {
            try
            {
                if (getErrorDeviceMap().containsKey(deviceId))
                {
                    HashMap<String, String> map = new HashMap<>();
                    map.put(deviceId, getErrorDeviceMap().get(deviceId));
                    // Sends event ERROR_DEVICE_ID_MAPS with a one-entry map {deviceId: "1"} and a
                    // value of 1.
                    MobclickAgent.onEventValue(SupperApplication.getInstance(), "ERROR_DEVICE_ID_MAPS", map, 1);
                }
            } catch (Exception e)
            {
                // Errors from the analytics call are ignored, so the method still returns f.
                ;
            }
        }
        return f;
    }

    private static HashMap<String, String> getErrorDeviceMap()
    {
        return errorDeviceMap;
    }
}
