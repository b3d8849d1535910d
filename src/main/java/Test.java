/*
 * Holds static helpers run from main: comparing two dates parsed with one pattern, reporting the
 * millisecond gap between two dates, shifting a timestamp by years, months or days,
 * Base64-decoding UTF-8 text, and encrypting or decrypting fixed strings through AESUtil. The
 * helpers share only the logger and charset constant and need no call order.
 */
import com.af.plugins.AESUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Test {

  private static final Logger LOG = LoggerFactory.getLogger(Test.class);
  private static final String UTF_8 = "UTF-8";

  public static void main(String[] args) throws Exception {
    String date = "2020-01-17 14:12:42";
    String date2 = "2020-03-01";
    String formatStr = "yyyy-MM-dd";
    // The pattern stops at the day, so parse ignores the time in date and this prints false, as
    // 2020-01-17 is before 2020-03-01.
    System.out.println(compareFormatDate(date, date2, formatStr));
  }

  /**
   * Returns true when dateStr1 is on or after dateStr2, both parsed with formatStr.
   */
  public static boolean compareFormatDate(String dateStr1, String dateStr2, String formatStr) throws ParseException {

    SimpleDateFormat format = new SimpleDateFormat(formatStr);
    Date date1;

    date1 = format.parse(dateStr1);
    Date date2 = format.parse(dateStr2);
    // Equal dates reach the last branch, so only a strictly earlier dateStr1 gives false.
    if (date1.before(date2)) {
      return false;
    } else if (date1.after(date2)) {
      return true;
    } else {
      return true;
    }

  }

  public static String dateDisp(Date before, Date after) {
    // Milliseconds from before to after, negative when after is the earlier date.
    long time = after.getTime() - before.getTime();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    return dateFormat.format(after) + "-" + dateFormat.format(before) + " 时间差:" + time;
  }

  public static String getDelayDate(String date, String type, String param) throws ParseException {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date target = format.parse(date);
    Calendar cal = Calendar.getInstance();
    cal.setTime(target);
    // type matches case-insensitively, and a non-numeric param throws NumberFormatException;
    // adding 1 MONTH to 2020-01-31 gives 2020-02-29 because Calendar clamps the day.
    switch (type.toUpperCase()) {
    case "YEAR":
      cal.add(Calendar.YEAR, Integer.parseInt(param));
      break;
    case "MONTH":
      cal.add(Calendar.MONTH, Integer.parseInt(param));
      break;
    case "DAY":
      cal.add(Calendar.DATE, Integer.parseInt(param));
      break;
    default:
      throw new RuntimeException("不支持的日期类型！可选值(YEAR,MONTH,DAY)");
    }
    return format.format(cal.getTime());
  }
  
  
  public static String decodeData(String inputData) {
    try {
      // A null input returns null instead of failing in getBytes.
      if (null == inputData) {
        return null;
      }
      return new String(Base64.decodeBase64(inputData.getBytes(UTF_8)), UTF_8);
    } catch (UnsupportedEncodingException e) {
      LOG.error(inputData, e);
      return null;
    }
  }
  

  public static void jiami() {
    String str = "ji阿斯蒂芬as！@#……##@@撒对对对1234123【】、‘、、、。，";
    String result = AESUtil.encrypt(str, "<AES_KEY>");
    System.out.println(result);
  }

  public static void jiemi() {
    String temp = "qAuvk0STzEMu98/pX93vaIx8CXoVqz99tBJUwLuiCuk+xeDYu9rIWCBIxs/PJ78X";
    String res = AESUtil.decrypt(temp, "<AES_KEY>");
    System.out.println(res);
  }

}
