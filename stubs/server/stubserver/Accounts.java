/* Users, SMS codes and login codes of the backend stand-in (see StubServer). */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class Accounts {
    public static class User {
        public int id;
        public String phone;
        public String code;
        public String name;
        public String idNumber;
        public String photo;
        public String email;
        public String loginName;
        public String password;
    }

    private final Map<String, User> byPhone = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new LinkedHashMap<>();
    private final Random random = new Random();
    private int nextId = 1;

    /** Issues an SMS code for a phone, keeps it and logs it (the stand-in sends no SMS). */
    public synchronized String sendSms(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[stub server] SMS code for " + phone + ": " + code);
        return code;
    }

    /** The last SMS code issued for a phone, as the person holding that phone reads it. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized boolean checkSms(String phone, String code) {
        return code != null && code.equals(smsCodes.get(phone));
    }

    /** Finds or creates the user of a phone and gives it a new login code. */
    public synchronized User login(String phone) {
        User user = byPhone.get(phone);
        if (user == null) {
            user = new User();
            user.id = nextId++;
            user.phone = phone;
            byPhone.put(phone, user);
        }
        user.code = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        return user;
    }

    /** The user of a login code, or null when the code is unknown or expired. */
    public synchronized User byCode(String code) {
        for (User user : byPhone.values()) {
            if (user.code != null && user.code.equals(code)) {
                return user;
            }
        }
        return null;
    }
}
