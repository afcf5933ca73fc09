package com.solrivo.blooddonors.stub;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Map;

/** Accounts: register, verify the e-mail, log in, reset the password, the FCM token. */
final class AuthApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthApi() {
    }

    static void register(Map<String, StubServer.Handler> routes) {
        routes.put("user/register", AuthApi::registerUser);
        routes.put("user/resend-verification", AuthApi::resendVerification);
        routes.put("user/verify-email", AuthApi::verifyEmail);
        routes.put("user/login", AuthApi::login);
        routes.put("user/request-password", AuthApi::requestPassword);
        routes.put("user/reset-password", AuthApi::resetPassword);
        routes.put("user/update-token", AuthApi::updateToken);
    }

    static JsonObject byPhoneOrEmail(String phone, String email) {
        for (JsonObject u : Store.users) {
            if (!phone.isEmpty() && u.get("phone").getAsString().equals(phone)) return u;
            if (!email.isEmpty() && u.get("email").getAsString().equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    /** A fresh six-digit code for the address, "sent" by writing it to the log. */
    static void sendOtp(String to, String purpose) {
        String otp = String.format("%06d", RANDOM.nextInt(1_000_000));
        Store.otps.put(purpose + ":" + to, otp);
        StubServer.log(to, "Your " + purpose + " code is " + otp);
    }

    /** Checks a phone and e-mail that are not taken yet, then creates the user. */
    static JsonObject createUser(StubServer.Call call, String status) {
        String phone = call.str("phone");
        String email = call.str("email");
        if (call.str("name").isEmpty() || phone.isEmpty() || call.str("password").isEmpty()) {
            throw new StubServer.Reply(400, "Name, phone and password are required");
        }
        if (byPhoneOrEmail(phone, email) != null) {
            throw new StubServer.Reply(409, "This phone number or e-mail is already registered");
        }
        JsonObject fields = call.fields.deepCopy();
        fields.addProperty("status", status);
        JsonObject user = Store.newUser(fields);
        Store.users.add(user);
        return user;
    }

    private static JsonObject registerUser(StubServer.Call call) {
        JsonObject user = createUser(call, "pending");
        String email = user.get("email").getAsString();
        if (email.isEmpty()) {
            user.addProperty("emailVerified", true);
        } else {
            sendOtp(email, "verification");
        }
        return StubServer.ok("Registration complete. Verify your e-mail with the code we sent, then log in.");
    }

    private static JsonObject resendVerification(StubServer.Call call) {
        JsonObject user = byPhoneOrEmail("", call.str("email"));
        if (user == null) throw new StubServer.Reply(404, "No account uses this e-mail");
        sendOtp(user.get("email").getAsString(), "verification");
        return StubServer.ok("A new code was sent");
    }

    /** The app sends the code alone, so the code names the account. */
    private static JsonObject verifyEmail(StubServer.Call call) {
        String otp = call.str("otp");
        for (Map.Entry<String, String> e : Store.otps.entrySet()) {
            if (e.getKey().startsWith("verification:") && e.getValue().equals(otp)) {
                JsonObject user = byPhoneOrEmail("", e.getKey().substring("verification:".length()));
                Store.otps.remove(e.getKey());
                user.addProperty("emailVerified", true);
                return StubServer.ok("E-mail verified. You can log in now.");
            }
        }
        throw new StubServer.Reply(400, "This code is wrong or has expired");
    }

    private static JsonObject login(StubServer.Call call) {
        JsonObject user = byPhoneOrEmail(call.str("phone"), "");
        if (user == null || !user.get("password").getAsString().equals(call.str("password"))) {
            throw new StubServer.Reply(401, "Wrong phone number or password");
        }
        if (!user.get("emailVerified").getAsBoolean()) {
            JsonObject reply = StubServer.error("Verify your e-mail first");
            JsonObject errors = new JsonObject();
            errors.addProperty("needsVerification", true);
            errors.add("email", user.get("email"));
            reply.add("errors", errors);
            throw new StubServer.Reply(403, reply);
        }
        if (call.has("firebaseToken")) user.addProperty("firebaseToken", call.str("firebaseToken"));

        JsonObject u = new JsonObject();
        for (String key : new String[]{"id", "uid", "name", "phone", "email", "role", "emailVerified", "isActive", "firebaseToken"}) {
            u.add(key, user.get(key));
        }
        u.addProperty("phoneVerified", true);
        u.add("donor_profile", DonorApi.render(user));
        JsonObject reply = StubServer.ok("Logged in");
        reply.addProperty("token", Store.login(user));
        reply.add("user", u);
        return reply;
    }

    private static JsonObject requestPassword(StubServer.Call call) {
        String phone = call.str("phone");
        String email = call.str("email");
        JsonObject user = byPhoneOrEmail(phone, email);
        if (user == null) {
            throw new StubServer.Reply(404, phone.isEmpty() ? "No account uses this e-mail" : "No account uses this phone number");
        }
        sendOtp(phone.isEmpty() ? user.get("email").getAsString() : phone, "password reset");
        return StubServer.ok("A code was sent");
    }

    private static JsonObject resetPassword(StubServer.Call call) {
        String phone = call.str("phone");
        String to = phone.isEmpty() ? call.str("email") : phone;
        String otp = Store.otps.get("password reset:" + to);
        if (otp == null || !otp.equals(call.str("otp"))) throw new StubServer.Reply(400, "This code is wrong or has expired");
        String password = call.str("new_password");
        if (password.length() < 4) throw new StubServer.Reply(400, "The password needs at least 4 characters");
        Store.otps.remove("password reset:" + to);
        byPhoneOrEmail(phone, call.str("email")).addProperty("password", password);
        return StubServer.ok("Password changed");
    }

    private static JsonObject updateToken(StubServer.Call call) {
        JsonObject user = Store.user(call.num("id"));
        if (user == null) throw new StubServer.Reply(404, "No such donor");
        user.addProperty("firebaseToken", call.str("firebaseToken"));
        return StubServer.ok(null);
    }
}
