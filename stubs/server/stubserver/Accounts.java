/* Users, SMS codes and login codes of the backend stand-in (see StubServer). */
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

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
        /** The user's IC-card recharge orders, newest first. */
        public final List<Map<String, Object>> orders = new ArrayList<>();
        /** Ids of the notifications and system messages the user has read. */
        public final Set<String> read = new HashSet<>();

        /** The profile a login reply carries ("" for what the user has not given). */
        public Map<String, Object> profile() {
            Map<String, Object> profile = new LinkedHashMap<>();
            String[] values = {name, loginName, email, password, photo};
            String[] names = {"name", "loginName", "email", "password", "photo"};
            for (int i = 0; i < names.length; i++) {
                profile.put(names[i], values[i] == null ? "" : values[i]);
            }
            return profile;
        }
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
        User user = byPhone.containsKey(phone) ? byPhone.get(phone) : create(phone);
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

    /** Creates a user that registers with a login name and password; null when the phone has a user. */
    public synchronized User register(String phone, String name, String loginName, String password) {
        if (byPhone.containsKey(phone)) {
            return null;
        }
        User user = create(phone);
        user.name = name;
        user.loginName = loginName;
        user.password = password;
        return user;
    }

    private User create(String phone) {
        User user = new User();
        user.id = nextId++;
        user.phone = phone;
        byPhone.put(phone, user);
        return user;
    }

    public synchronized User byId(String id) {
        for (User user : byPhone.values()) {
            if (String.valueOf(user.id).equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** Moves a user to another phone; false when that phone has a user. */
    public synchronized boolean changePhone(User user, String phone) {
        if (byPhone.containsKey(phone)) {
            return false;
        }
        byPhone.remove(user.phone);
        user.phone = phone;
        byPhone.put(phone, user);
        return true;
    }

    /** Deletes a user: its login code stops working and its phone is free again. */
    public synchronized void delete(User user) {
        byPhone.remove(user.phone);
        user.code = null;
    }
}
