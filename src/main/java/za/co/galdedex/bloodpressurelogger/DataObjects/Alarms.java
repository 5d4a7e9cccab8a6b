/*
 * Holds one alarm's settings as plain fields with getters and setters; several getters return a
 * fallback for an unset value instead of null, and two of them also store that fallback back into
 * the field.
 */
package za.co.galdedex.bloodpressurelogger.DataObjects;

public class Alarms {

    /**
     * Hour and minute are boxed so an unset value stays null; the setters take int, so once set
     * they cannot go back to null.
     */
    private Integer time_hour;
    private Integer time_minute;
    private String enabled;
    private String alarmString;
    private String reference;
    private Integer requestCode;
    private String alarmToneUri;
    private String userName;


    /**
     * Returns -1 when the hour was never set, so the int return never has to unbox a null.
     */
    public int getTime_hour() {
        if(time_hour==null)
        {
            return -1;
        }
        return time_hour;
    }

    public void setTime_hour(int time_hour) {
        this.time_hour = time_hour;
    }

    public int getTime_minute() {
        if(time_minute==null)
        {
            return -1;
        }
        return time_minute;
    }

    public void setTime_minute(int time_minute) {
        this.time_minute = time_minute;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getAlarmString() {
        return alarmString;
    }

    public void setAlarmString(String alarmString) {
        this.alarmString = alarmString;
    }

    /**
     * On the first call with no reference, stores "invalid" in the field, so later calls keep
     * returning it until setReference replaces it.
     */
    public String getReference() {
        if(reference==null)
        {
            reference="invalid";
        }
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Integer getRequestCode() {

        return requestCode;
    }

    public void setRequestCode(Integer requestCode) {
        this.requestCode = requestCode;
    }

    public String getAlarmToneUri() {
        return alarmToneUri;
    }

    public void setAlarmToneUri(String alarmToneUri) {
        this.alarmToneUri = alarmToneUri;
    }

    /**
     * Like getReference, writes its fallback of an empty string into the field.
     */
    public String getUserName() {
        if(userName==null)
        {
            userName="";
        }
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
