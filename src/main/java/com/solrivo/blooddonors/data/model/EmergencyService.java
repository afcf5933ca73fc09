/*
 * Holds one emergency-service record as plain fields with a getter and setter each, and has no
 * logic of its own.
 */
package com.solrivo.blooddonors.data.model;

/**
 * One entry of the emergency-services directory (hospital, ambulance, fire service, pharmacy,
 * doctor). Field names follow the JSON keys of emergency/list and emergency/all.
 */
public class EmergencyService {
    private int id;
    private String category;
    private String name;
    private String phone;
    private String phone2;
    private String address;
    private String mapLink;
    private String openTime;
    private String closeTime;
    private String offDay;
    private String description;
    private String imageLink;
    /**
     * Defaults to false, so a record whose value is never set reports itself as not open 24 hours.
     */
    private boolean isOpen24Hours;
    /**
     * Starts true, so a record built without a call to setIsActive reports itself as active; only
     * an explicit setIsActive(false) turns it off.
     */
    private boolean isActive = true;

    public EmergencyService() {
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getPhone2() { return phone2; }
    public void setPhone2(String phone2) { this.phone2 = phone2; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getMapLink() { return mapLink; }
    public void setMapLink(String mapLink) { this.mapLink = mapLink; }

    public String getOpenTime() { return openTime; }
    public void setOpenTime(String openTime) { this.openTime = openTime; }

    public String getCloseTime() { return closeTime; }
    public void setCloseTime(String closeTime) { this.closeTime = closeTime; }

    public String getOffDay() { return offDay; }
    public void setOffDay(String offDay) { this.offDay = offDay; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }

    public boolean isOpen24Hours() { return isOpen24Hours; }
    /**
     * The setter's parameter drops the "is" prefix that the field keeps; the getter isOpen24Hours
     * reads the same field.
     */
    public void setOpen24Hours(boolean open24Hours) { this.isOpen24Hours = open24Hours; }

    public boolean isActive() { return isActive; }
    /**
     * Unlike the other setters, this one is named setIsActive rather than setActive, while the
     * getter is isActive.
     */
    public void setIsActive(boolean active) { this.isActive = active; }
}
