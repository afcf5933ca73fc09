/*
 * Models a blood donor built from a server JSON object and passed between Android components as a
 * Parcelable. fromJson reads each field under a snake_case or camelCase key and cleans it with
 * safe(). Eligibility is worked out from the last donation date: parseLastDonationDate turns the
 * stored text into a Date, and a donor becomes eligible again four months after that date.
 * updateDonationStatus writes localized title and message strings that callers then read back
 * through the calculated-date getters. The parcel constructor and writeToParcel must keep the same
 * field order.
 */
package com.solrivo.blooddonors.data.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.solrivo.blooddonors.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class Donor implements Parcelable {
private int id;
private int userId;
private String name;
private String mobileNumber;
private String email;
private String bloodGroup;
private String dateOfBirth;
private String gender;
private String presentAddress;
private String permanentAddress;
private String totalDonate;
private String lastDonateDate;
private String imageLink;
private String status;

/**
 * Availability the donor set by hand; isAvailable still returns false while the four-month wait is
 * running.
 */
private boolean isManualAvailable;
private String updatedTime;
/**
 * Seconds since the epoch, not milliseconds, when it comes from parseUpdatedTimeToTimestamp; 0
 * means unknown.
 */
private long updatedTimestamp;
private static final int DONATION_WAIT_MONTHS = 4;

// Month names (Bangla and English) to two-digit month numbers
private static final Map<String, String> MONTH_NUMBERS = new HashMap<>();

static {
MONTH_NUMBERS.put("জানুয়ারি", "01");
MONTH_NUMBERS.put("জানুয়ারী", "01");
MONTH_NUMBERS.put("ফেব্রুয়ারি", "02");
MONTH_NUMBERS.put("ফেব্রুয়ারী", "02");
MONTH_NUMBERS.put("মার্চ", "03");
MONTH_NUMBERS.put("এপ্রিল", "04");
MONTH_NUMBERS.put("মে", "05");
MONTH_NUMBERS.put("জুন", "06");
MONTH_NUMBERS.put("জুলাই", "07");
MONTH_NUMBERS.put("আগস্ট", "08");
MONTH_NUMBERS.put("সেপ্টেম্বর", "09");
MONTH_NUMBERS.put("অক্টোবর", "10");
MONTH_NUMBERS.put("নভেম্বর", "11");
MONTH_NUMBERS.put("ডিসেম্বর", "12");

MONTH_NUMBERS.put("January", "01");
MONTH_NUMBERS.put("February", "02");
MONTH_NUMBERS.put("March", "03");
MONTH_NUMBERS.put("April", "04");
MONTH_NUMBERS.put("May", "05");
MONTH_NUMBERS.put("June", "06");
MONTH_NUMBERS.put("July", "07");
MONTH_NUMBERS.put("August", "08");
MONTH_NUMBERS.put("September", "09");
MONTH_NUMBERS.put("October", "10");
MONTH_NUMBERS.put("November", "11");
MONTH_NUMBERS.put("December", "12");
}

/**
 * A null object yields a blank donor with the constructor defaults, never null.
 */
public static Donor fromJson(JSONObject obj) {
Donor donor = new Donor();

if (obj != null) {
int nestedUserId = obj.optInt("id", 0);
int directDonorId = obj.optInt("donor_id", 0);

// When donor_id is present, "id" is taken as the user's id. For {"id":7,"donor_id":12} with no
// user_id key, id becomes 12 and userId 7; for {"id":7} both become 7.
if (directDonorId > 0) {
donor.setId(directDonorId);
donor.setUserId(obj.optInt("user_id", obj.optInt("userId", nestedUserId)));
} else {
donor.setId(nestedUserId);
donor.setUserId(obj.optInt("user_id", obj.optInt("userId", nestedUserId)));
}

// Keeps userId positive whenever id is, so code that looks donors up by user id still has a key.
if (donor.getUserId() <= 0) {
donor.setUserId(donor.getId());
}

donor.setName(safe(obj.optString("name", "")));
donor.setMobileNumber(safe(obj.optString("phone", obj.optString("mobileNumber", ""))));
donor.setEmail(safe(obj.optString("email", "")));
donor.setBloodGroup(safe(obj.optString("blood_group", obj.optString("bloodGroup", ""))));

// The date of birth may come under "age"; getAge returns this same field.
donor.setDateOfBirth(safe(obj.optString("date_of_birth", obj.optString("age", ""))));
donor.setGender(safe(obj.optString("gender", "")));

donor.setPresentAddress(safe(obj.optString("present_address", obj.optString("presentAddress", ""))));
donor.setPermanentAddress(safe(obj.optString("permanent_address", obj.optString("permanentAddress", ""))));

donor.setTotalDonate(safe(obj.optString("total_donations", obj.optString("totalDonate", "0")), "0"));
donor.setLastDonateDate(safe(obj.optString("last_donation_date", obj.optString("lastDonateDate", ""))));

donor.setImageLink(safe(obj.optString("image_link", obj.optString("imageLink", ""))));
donor.setStatus(safe(obj.optString("status", "pending"), "pending"));

// An "is_available" key wins; otherwise a camelCase "isAvailable" is used, and with neither key
// the donor counts as available.
donor.setAvailable(optBool(
obj,
"is_available",
obj.has("isAvailable") ? obj.optBoolean("isAvailable", true) : true
));

// Three key spellings are tried in turn: updatedAt, updated_time, updatedTime.
donor.setUpdatedTime(safe(obj.optString("updatedAt", obj.optString("updated_time", obj.optString("updatedTime", "")))));

long updatedTimestamp = obj.optLong("updatedTimestamp", obj.optLong("updated_timestamp", 0));

// The text time is parsed only when neither numeric timestamp key gave a nonzero value.
if (updatedTimestamp == 0 && !donor.getUpdatedTime().isEmpty()) {
updatedTimestamp = parseUpdatedTimeToTimestamp(donor.getUpdatedTime());
}

donor.setUpdatedTimestamp(updatedTimestamp);

}

return donor;
}

/**
 * Accepts true/false, the numbers 1/0 and the strings "1"/"true" in any case; any other number or
 * string gives false. JSON null or another type falls back to defaultValue.
 */
private static boolean optBool(JSONObject obj, String key, boolean defaultValue) {
if (!obj.has(key)) {
return defaultValue;
}

Object value = obj.opt(key);

if (value instanceof Boolean) {
return (Boolean) value;
}

if (value instanceof Number) {
return ((Number) value).intValue() == 1;
}

if (value instanceof String) {
String raw = (String) value;
return "1".equals(raw) || "true".equalsIgnoreCase(raw);
}

return defaultValue;
}

/**
 * Returns epoch seconds for the first pattern that parses, or 0 when none does. Text times carry
 * their own zone: day-first forms use Asia/Dhaka, year-first forms use UTC.
 */
private static long parseUpdatedTimeToTimestamp(String timeStr) {
if (timeStr == null || timeStr.trim().isEmpty()) {
return 0;
}

String clean = timeStr.trim();

String[][] formats = {
{"dd MMM yyyy HH:mm", "Asia/Dhaka"},
{"dd MMM yyyy HH:mm:ss", "Asia/Dhaka"},
{"yyyy-MM-dd HH:mm:ss", "UTC"},
{"yyyy-MM-dd HH:mm", "UTC"},
{"dd-MM-yyyy HH:mm", "Asia/Dhaka"}
};

// SimpleDateFormat.parse may succeed on a matching prefix, so the order of the patterns decides
// which one wins.
for (String[] item : formats) {
try {
SimpleDateFormat format = new SimpleDateFormat(item[0], Locale.ENGLISH);
format.setTimeZone(TimeZone.getTimeZone(item[1]));

Date parsedDate = format.parse(clean);

if (parsedDate != null) {
// Integer division drops the milliseconds: 1,500 ms gives 1.
return parsedDate.getTime() / 1000;
}

} catch (Exception ignored) {
}
}

return 0;
}

/**
 * dateOfBirth, gender, the addresses, imageLink and updatedTime stay null here; their getters turn
 * null into "".
 */
public Donor() {
this.id = 0;
this.userId = 0;
this.name = "";
this.mobileNumber = "";
this.email = "";
this.bloodGroup = "";
this.totalDonate = "0";
this.lastDonateDate = "";
this.status = "pending";
this.isManualAvailable = true;
this.updatedTimestamp = 0;
}

/**
 * Reads fields in exactly the order writeToParcel writes them; any change to one must be made to
 * the other.
 */
protected Donor(Parcel in) {
this.id = in.readInt();
this.userId = in.readInt();
this.name = in.readString();
this.mobileNumber = in.readString();
this.email = in.readString();
this.bloodGroup = in.readString();
this.dateOfBirth = in.readString();
this.gender = in.readString();
this.presentAddress = in.readString();
this.permanentAddress = in.readString();
this.totalDonate = in.readString();
this.lastDonateDate = in.readString();
this.imageLink = in.readString();
this.status = in.readString();
this.isManualAvailable = in.readByte() != 0;
this.updatedTime = in.readString();
this.updatedTimestamp = in.readLong();
this.calculatedDateTitle = in.readString();
this.calculatedDateMessage = in.readString();
}

/**
 * These initializers run before any constructor body, so the parcel constructor's reads replace
 * them.
 */
private String calculatedDateTitle = "";
private String calculatedDateMessage = "";

private Date parseLastDonationDate() {
// Empty, "N/A", "0" and all-zero dates count as no record, which callers treat as eligible.
if (lastDonateDate == null ||
lastDonateDate.trim().isEmpty() ||
lastDonateDate.equalsIgnoreCase("N/A") ||
lastDonateDate.equals("0") ||
lastDonateDate.startsWith("0000")) {
return null;
}

try {
String input = toEnglishDigit(lastDonateDate.trim());

// ISO form: only the part before the first space is kept, so a trailing time is dropped.
if (input.matches("^\\d{4}-\\d{2}-\\d{2}.*")) {
String onlyDate = input.split(" ")[0];
// A new formatter is built on every call because SimpleDateFormat is not thread-safe; it parses in
// the device's default time zone.
SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
return formatter.parse(onlyDate);
}

// The second form is "day month year", with the month written as a Bangla or English name from
// MONTH_NUMBERS. The name must match exactly, including case, while day and year may use Bangla
// digits.
String[] parts = lastDonateDate.trim().split("\\s+");

if (parts.length >= 3) {
String day = toEnglishDigit(parts[0]);
String monthName = parts[1];
String year = toEnglishDigit(parts[2]);

String monthNumber = MONTH_NUMBERS.get(monthName);

if (monthNumber != null) {
String formattedDate = year + "-" + monthNumber + "-" + day;

SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
return formatter.parse(formattedDate);
}
}

} catch (Exception ignored) {
}

return null;
}

public boolean isEligibleToDonate() {
Date lastDate = parseLastDonationDate();

if (lastDate == null) {
return true;
}

Calendar calendar = Calendar.getInstance();
calendar.setTime(lastDate);
// Calendar month addition clamps to the month's end: the 31st of October plus four months gives
// the last day of February.
calendar.add(Calendar.MONTH, DONATION_WAIT_MONTHS);

long nextEligibleTime = calendar.getTimeInMillis();
long now = System.currentTimeMillis();

return nextEligibleTime <= now;
}

public boolean isAvailable() {
// The wait period overrides the manual flag.
if (!isEligibleToDonate()) {
return false;
}

return isManualAvailable;
}

/**
 * Treats the donor as someone other than the current user.
 */
public void updateDonationStatus(Context context) {
updateDonationStatus(context, false);
}

/**
 * Must run before getCalculatedDateTitle/Message are read; until then they hold "" or values from
 * a parcel. It repeats the arithmetic of isEligibleToDonate rather than calling it, because it
 * also needs the remaining time.
 */
public void updateDonationStatus(Context context, boolean isSelfProfile) {
Date lastDate = parseLastDonationDate();

if (lastDate == null) {
calculatedDateTitle = context.getString(R.string.status_ready_title);
calculatedDateMessage = isSelfProfile
? context.getString(R.string.status_no_record_self)
: context.getString(R.string.status_no_record_other);

return;
}

Calendar calendar = Calendar.getInstance();
calendar.setTime(lastDate);
calendar.add(Calendar.MONTH, DONATION_WAIT_MONTHS);

long nextEligibleTime = calendar.getTimeInMillis();
long currentTime = System.currentTimeMillis();

if (nextEligibleTime <= currentTime) {
calculatedDateTitle = context.getString(R.string.status_ready_title);
calculatedDateMessage = isSelfProfile
? context.getString(R.string.status_ready_self)
: context.getString(R.string.status_ready_other);
} else {
long diff = nextEligibleTime - currentTime;
// Partial days round up: 1.2 days left shows as 2.
long days = (long) Math.ceil(diff / (1000.0 * 60 * 60 * 24));

String daysStr = String.valueOf(days);

// Bangla digits are used when the locale language is "bn" or when the wait title resource contains
// a Bangla word.
boolean bangla = "bn".equals(context.getResources().getConfiguration().locale.getLanguage())
|| context.getString(R.string.status_wait_title).contains("অপেক্ষা");

if (bangla) {
daysStr = toBanglaDigit(daysStr);
}

calculatedDateTitle = context.getString(R.string.status_wait_title);
calculatedDateMessage = isSelfProfile
? context.getString(R.string.status_wait_self, daysStr)
: context.getString(R.string.status_wait_other, daysStr);
}
}

/**
 * Input here is always String.valueOf of a positive long, so each digit is ASCII 0–9 and indexes
 * the table directly.
 */
private String toBanglaDigit(String number) {
String[] bn = {"০", "১", "২", "৩", "৪", "৫", "৬", "৭", "৮", "৯"};
StringBuilder result = new StringBuilder();

for (char ch : number.toCharArray()) {
if (Character.isDigit(ch)) {
result.append(bn[Character.getNumericValue(ch)]);
} else {
result.append(ch);
}
}

return result.toString();
}

/**
 * Maps each Bangla digit to its ASCII digit and leaves other characters unchanged.
 */
private String toEnglishDigit(String number) {
if (number == null) return "";

return number
.replace('০', '0')
.replace('১', '1')
.replace('২', '2')
.replace('৩', '3')
.replace('৪', '4')
.replace('৫', '5')
.replace('৬', '6')
.replace('৭', '7')
.replace('৮', '8')
.replace('৯', '9');
}

@Override
public int describeContents() {
return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags) {
// Same order as the Parcel constructor; the boolean travels as one byte.
dest.writeInt(id);
dest.writeInt(userId);
dest.writeString(name);
dest.writeString(mobileNumber);
dest.writeString(email);
dest.writeString(bloodGroup);
dest.writeString(dateOfBirth);
dest.writeString(gender);
dest.writeString(presentAddress);
dest.writeString(permanentAddress);
dest.writeString(totalDonate);
dest.writeString(lastDonateDate);
dest.writeString(imageLink);
dest.writeString(status);
dest.writeByte((byte) (isManualAvailable ? 1 : 0));
dest.writeString(updatedTime);
dest.writeLong(updatedTimestamp);
dest.writeString(calculatedDateTitle);
dest.writeString(calculatedDateMessage);
}

public int getId() {
return id;
}

public int getUserId() {
return userId;
}

/**
 * Getters go through safe(), so callers never get null or a literal "null", while setters store
 * values as given.
 */
public String getName() {
return safe(name);
}

public String getMobileNumber() {
return safe(mobileNumber);
}

public String getEmail() {
return safe(email);
}

public String getBloodGroup() {
return safe(bloodGroup);
}

public String getAge() {
return safe(dateOfBirth);
}

public String getGender() {
return safe(gender);
}

public String getPresentAddress() {
return safe(presentAddress);
}

public String getPermanentAddress() {
return safe(permanentAddress);
}

public String getTotalDonate() {
// An empty count shows as "0".
return safe(totalDonate, "0");
}

public String getLastDonateDate() {
return safe(lastDonateDate);
}

public String getImageLink() {
return safe(imageLink);
}

public String getStatus() {
return safe(status, "pending");
}

public String getUpdatedTime() {
return safe(updatedTime);
}

public long getUpdatedTimestamp() {
return updatedTimestamp;
}

public String getCalculatedDateTitle() {
return safe(calculatedDateTitle);
}

public String getCalculatedDateMessage() {
return safe(calculatedDateMessage);
}

public boolean isManualAvailable() {
return isManualAvailable;
}

public boolean isMale() {
// English values match in any case, Bangla values only exactly; gender is compared as stored,
// without trimming.
return "male".equalsIgnoreCase(gender) || "পুরুষ".equals(gender);
}

public boolean isFemale() {
return "female".equalsIgnoreCase(gender) || "মহিলা".equals(gender);
}

public boolean isApproved() {
// Compared untrimmed, unlike getStatus.
return "approved".equalsIgnoreCase(status);
}

public String getShortInfo() {
// The present address is used first, then the permanent one.
String address = !getPresentAddress().isEmpty()
? getPresentAddress()
: getPermanentAddress();

return address + " • " + (getLastDonateDate().isEmpty() ? "No record" : getLastDonateDate());
}

public void setId(int id) {
this.id = id;
}

public void setUserId(int userId) {
this.userId = userId;
}

public void setName(String name) {
this.name = name;
}

public void setMobileNumber(String mobileNumber) {
this.mobileNumber = mobileNumber;
}

public void setEmail(String email) {
this.email = email;
}

public void setBloodGroup(String bloodGroup) {
this.bloodGroup = bloodGroup;
}

public void setDateOfBirth(String dateOfBirth) {
this.dateOfBirth = dateOfBirth;
}

public void setGender(String gender) {
this.gender = gender;
}

public void setPresentAddress(String presentAddress) {
this.presentAddress = presentAddress;
}

public void setPermanentAddress(String permanentAddress) {
this.permanentAddress = permanentAddress;
}

public void setTotalDonate(String totalDonate) {
this.totalDonate = totalDonate;
}

public void setLastDonateDate(String lastDonateDate) {
this.lastDonateDate = lastDonateDate;
}

public void setImageLink(String imageLink) {
this.imageLink = imageLink;
}

public void setStatus(String status) {
this.status = status;
}

public void setAvailable(boolean available) {
this.isManualAvailable = available;
}

public void setUpdatedTime(String updatedTime) {
this.updatedTime = updatedTime;
}

public void setUpdatedTimestamp(long updatedTimestamp) {
this.updatedTimestamp = updatedTimestamp;
}

public void setCalculatedDateTitle(String calculatedDateTitle) {
this.calculatedDateTitle = calculatedDateTitle;
}

public void setCalculatedDateMessage(String calculatedDateMessage) {
this.calculatedDateMessage = calculatedDateMessage;
}

/**
 * Required by Parcelable for rebuilding Donor objects and arrays from a Parcel.
 */
public static final Creator<Donor> CREATOR = new Creator<Donor>() {
@Override
public Donor createFromParcel(Parcel in) {
return new Donor(in);
}

@Override
public Donor[] newArray(int size) {
return new Donor[size];
}
};

/**
 * Trims the value and maps null, blank or the text "null" in any case to "".
 */
private static String safe(String value) {
if (value == null) return "";

String trimmed = value.trim();

if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
return "";
}

return trimmed;
}

private static String safe(String value, String fallback) {
String safeValue = safe(value);
// Example: safe(" null ", "pending") returns "pending".
return safeValue.isEmpty() ? fallback : safeValue;
}
}
