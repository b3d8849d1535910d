/*
 * Splits a JSON array string into consecutive chunks of at most size elements, kept in order.
 */
package meter;

import org.json.JSONArray;

public class DataSectionTools {

  /**
   * 
   * @Description: 拆分大量的数据，返回二维的数组， 大数组中包含多个小数组
   */
  public JSONArray get(String jsonString, Integer size) {
    JSONArray json = new JSONArray(jsonString);
    int num;
    // Ceiling division: 5 elements with size 2 give chunks of 2, 2 and 1; size 0 throws
    // ArithmeticException.
    if (json.length() % size == 0) {
      num = json.length() / size;
    } else {
      num = (json.length() / size) + 1;
    }
    JSONArray all = new JSONArray();
    for (int i = 0; i < num; i++) {
      int index = i * size;
      JSONArray one = new JSONArray();
      for (int j = 0; j < size && index < json.length(); j++) {
        one.put(json.get(index++));
      }
      all.put(one);
    }
    return all;
  }

}
