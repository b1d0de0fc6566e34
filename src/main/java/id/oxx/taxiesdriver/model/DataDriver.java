/*
 * Holds the get_driver reply as Gson fills it. Gson matches each field name to a JSON key, so the
 * field names must stay exactly as the server spells its keys.
 */
package id.oxx.taxiesdriver.model;

/**
 * Gson target for the driver and taxi data of get_driver.
 */
public class DataDriver extends CoreResponseModel {
    private String name_taxi, name, no_kendaraan, no_lambung, jenis_mobil, no_hp, picture;
    /**
     * A key missing from the reply leaves its string null and these numbers at zero.
     */
    private int total_rating;
    private double rating;

    public String getName_taxi() {
        return name_taxi;
    }

    public String getName() {
        return name;
    }

    public String getNo_kendaraan() {
        return no_kendaraan;
    }

    public String getNo_lambung() {
        return no_lambung;
    }

    public String getJenis_mobil() {
        return jenis_mobil;
    }

    public String getNo_hp() {
        return no_hp;
    }

    public String getPicture() {
        return picture;
    }

    public int getTotal_rating() {
        return total_rating;
    }

    public double getRating() {
        return rating;
    }
}
