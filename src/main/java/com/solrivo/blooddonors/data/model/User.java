/*
 * Holds the signed-in account's fields, its token and its donor profile, and derives admin rights
 * from the role string.
 */
package com.solrivo.blooddonors.data.model;

/**
 * The logged-in account, built by LoginActivity from the login reply and kept by AuthManager as Gson
 * JSON. The donor profile travels inside it; admin rights follow from the role.
 */
public class User {
    private int id;
    private String uid;
    private String name;
    private String phone;
    private String email;
    private String role;
    private boolean phoneVerified;
    private boolean emailVerified;
    private boolean active;
    private String token;
    private String firebaseToken;
    private Donor donorProfile;

    public User() {
    }

    /**
     * Compares case-insensitively, so "Admin" and "ADMIN" also count; a null role or any other
     * role returns false.
     */
    public boolean isAdmin() {
        return "admin".equalsIgnoreCase(role);
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    /**
     * Several fields, such as uid, role, the verification flags, active and firebaseToken, have a
     * setter but no getter; of these, role is read back only through isAdmin.
     */
    public void setUid(String uid) { this.uid = uid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public void setRole(String role) { this.role = role; }

    public void setPhoneVerified(boolean phoneVerified) { this.phoneVerified = phoneVerified; }

    public void setEmailVerified(boolean emailVerified) { this.emailVerified = emailVerified; }

    public void setActive(boolean active) { this.active = active; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public void setFirebaseToken(String firebaseToken) { this.firebaseToken = firebaseToken; }

    /**
     * Null until setDonorProfile is called with a profile, so callers reading donor details need
     * to check it.
     */
    public Donor getDonorProfile() { return donorProfile; }
    public void setDonorProfile(Donor donorProfile) { this.donorProfile = donorProfile; }
}
