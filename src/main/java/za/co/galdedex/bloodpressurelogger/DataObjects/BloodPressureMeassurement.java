/*
 * Holds one blood pressure reading: date text, two pressure values, notes, a medication flag and
 * heart rate, set through the constructor and read through getters.
 */
package za.co.galdedex.bloodpressurelogger.DataObjects;

public class BloodPressureMeassurement {


    /**
     * Values for medicationTaken; the list adaptor treats any value above 0 as taking medication.
     */
    public static int PATIENT_TAKING_MEDICATION =1;
    public static int PATIENT_NOT_CURRENTLY_USING_MEDICATION=0;

    private String date;

    private int sistolic;
    private int diastolic;
    private String eventNotes;
    private int medicationTaken;
    private int heartRate;


    /**
     * Leaves every field at its default: null strings and zero numbers.
     */
    public BloodPressureMeassurement(){

    }

    /**
     * Takes diastolic before sistolic, the reverse of the field order, so callers must pass them
     * in this order.
     */
    public BloodPressureMeassurement(String date,
                                     int diastolic,
                                     int sistolic,
                                     String eventNotes,
                                     int medicationTaken,
                                     int heartRate){

        this.date=date;
        this.sistolic=sistolic;
        this.diastolic=diastolic;
        this.eventNotes=eventNotes;
        this.medicationTaken=medicationTaken;
        this.heartRate=heartRate;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getSistolic() {
        return sistolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public String getEventNotes() {
        return eventNotes;
    }

    public int getMedicationTaken() {
        return medicationTaken;
    }

    public int getHeartRate() {
        return heartRate;
    }
}
