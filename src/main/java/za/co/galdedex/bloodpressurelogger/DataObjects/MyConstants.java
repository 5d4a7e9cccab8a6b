/*
 * Gathers shared string keys, a help address, a chart limit and a helper that turns null strings
 * into empty ones.
 */
package za.co.galdedex.bloodpressurelogger.DataObjects;

public class MyConstants {

    /**
     * Returns "" for null and the value itself otherwise, so callers can concatenate or display
     * without a null check.
     */
    public static String filterNulls(String value){

        if(value==null){
            return "";
        }

        return value;
    }

    public static int MAX_READINGS_ON_CHART = 15;

    public static String DB_REFERENCE_PATIENTS = "patients";
    public static String DB_REFERENCE_DrPatients = "doctor_patients";
    public static String DB_REFERENCE_EVENTS = "events";
    public static String DB_REFERENCE_DOCTORS = "doctors";
    public static String DB_REFERENCE_MESSAGES = "messages";
    public static String DB_REFERENCE_DOCTORS_PUBLIC_LISTINGS ="doctor_listings";
    public static String HELP_URL = "http://bp-app.example/index.php/our-apps/the-blood-pressure-app/bp-app-help";

    public static String EXTRA_PATIENT_REFERENCE = "extra_patient_reference";

}
