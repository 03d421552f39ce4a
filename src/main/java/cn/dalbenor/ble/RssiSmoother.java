/*
 * Smooths RSSI per device by keeping the latest readings, sorting them strongest first and
 * averaging them with a weight for each rank. configure supplies the weights, and their count caps
 * how many readings are kept per address.
 */
package cn.dalbenor.ble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class RssiSmoother {
   //key是设备地址， value是对这个设备信号进行滤波用的原始数据，用来滤波和再排序的
   HashMap<String,ArrayList<Integer>> history = new HashMap<>();
   boolean enabled = false;
   float[] weights = null;
   int smooth(String address, int rssi){
       if (history.containsKey(address) == false) history.put(address, new ArrayList<>());
       var list = history.get(address);
       list.add(rssi); //将新的rssi更新到原始记录表中
       while (list.size() > weights.length) list.remove(0); //只保留最新的这么多条记录
       //进到这里已说明list里是最新的。克隆一份排序
       var clone = (ArrayList<Integer>)list.clone();
       Collections.sort(clone, new Comparator<Integer>() {
           @Override
           public int compare(Integer p1, Integer p2) {
             //从大到小排序
             return p2.compareTo(p1);
           }
       });
       //按排序后的位置乘以对应的权重再相加
       //少于权重个数的记录时，除以用到的权重之和
       float med = 0, used = 0;
       for (int i=0; i<clone.size(); i++) {
           med += clone.get(i) * weights[i];
           used += weights[i];
       }
       // Example: weights {1,2,1} and readings -60, -70, -65 sort to -60, -65, -70, giving -260/4
       // = -65. Adding 0.5 then casting truncates toward zero, so the result is -64.
       return (int)(0.5f+med/used);
   }

   Boolean isEnabled(){return enabled;}
   void configure(boolean enabled, float[] weights){
        this.enabled = enabled;
        this.weights = weights;
   }
}
