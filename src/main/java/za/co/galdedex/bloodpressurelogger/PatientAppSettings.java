/*
 * Holds a patient's doctor contact details as four strings: name, office number, emergency number
 * and email. PreferencesActivity fills it from the edit fields and writes it to Firebase.
 */
package za.co.galdedex.bloodpressurelogger;

/**
 * Doctor contact settings stored at preferences/<uid>. Firebase maps it through the
 * no-arg constructor and the getters and setters, so renaming a property renames its database key.
 */
public class PatientAppSettings {
    String doctorName;
    String doctorOfficeNumber;
    String emergencyNumber;
    String doctorEmail;

    public PatientAppSettings() {
    }

    /**
     * Sets all four fields in one call. PreferencesActivity instead uses the no-arg constructor
     * and calls the setters one by one.
     */
    public PatientAppSettings(String doctorName, String doctorOfficeNumber, String emergencyNumber, String doctorEmail) {
        this.doctorName = doctorName;
        this.doctorOfficeNumber = doctorOfficeNumber;
        this.emergencyNumber = emergencyNumber;
        this.doctorEmail = doctorEmail;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getDoctorOfficeNumber() {
        return doctorOfficeNumber;
    }

    public void setDoctorOfficeNumber(String doctorOfficeNumber) {
        this.doctorOfficeNumber = doctorOfficeNumber;
    }

    public String getEmergencyNumber() {
        return emergencyNumber;
    }

    public void setEmergencyNumber(String emergencyNumber) {
        this.emergencyNumber = emergencyNumber;
    }

    public String getDoctorEmail() {
        return doctorEmail;
    }

    public void setDoctorEmail(String doctorEmail) {
        this.doctorEmail = doctorEmail;
    }
}
