/*
 * Keeps a local SQLite history of trips. addTrip wipes the table before inserting, so a successful
 * call leaves only the given trip stored. updateTripPrice changes the price of rows matching a
 * custom trip id, and getTrips rebuilds Trip objects from every row. Each public method opens the
 * database through the helper, works on the shared db field and closes the helper before
 * returning. The private helpers use that field, so they must only run between open and close.
 */
package com.jallalin.yaxi.driver.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.YaxiAddress;
import com.jallalin.yaxi.api.entities.YaxiUser;
import com.jallalin.yaxi.api.exceptions.YaxiServiceException;
import com.jallalin.yaxi.driver.util.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TripHistoryManager {
    private final TripHistorySQLHelper helper;
    /**
     * Set by open and used by the private helpers; after close it still points at a closed
     * database.
     */
    private SQLiteDatabase db;

    public TripHistoryManager(Context context){
        helper = new TripHistorySQLHelper(context);
    }

    /**
     * On first use the helper runs onCreate; if the stored version is older, onUpgrade drops every
     * stored row first.
     */
    private void open() throws SQLiteException{
        db = helper.getWritableDatabase();
    }

    private void close(){
        helper.close();
    }

    /**
     * The delete runs outside the try, so a failure there skips close. A failure in saveTrip is
     * only printed, which leaves the table empty and gives the caller no sign of it.
     */
    public void addTrip(Trip trip){
        open();
        deleteTrips();
        try {
            saveTrip(trip);
        }catch(Exception e){
            e.printStackTrace();
        }
        close();
    }

    private void deleteTrips(){
        // A null where clause removes every row.
        db.delete(TripHistorySQLHelper.TABLE_NAME,null,null);
    }

    public void updateTripPrice(String customId, float price) throws YaxiServiceException{

        // Rejected before the database is opened, so no connection is left open on bad input.
        if(customId == null || customId.equals("")){
            throw new YaxiServiceException("Trip id nulo o inválido");
        }

        open();
        this.setTripPrice(customId, price);
        close();

    }

    private void setTripPrice(String customId, float price){
        ContentValues values = new ContentValues();

        values.put(TripHistorySQLHelper.TRIP_PRICE, price);

        // The id is bound through the placeholder, and every row with that trip_id gets the price.
        // When no row matches, nothing changes and the log shows 0 rows.
        int updated = db.update(
                TripHistorySQLHelper.TABLE_NAME,
                values,
                TripHistorySQLHelper.TRIP_ID + "=?",
                new String[]{ customId });

        Logger.d("Filas afectadas al update:" + updated + " ID: " + customId + " precio: " + price);
    }

    /**
     * Fills in a default status when it is missing, which changes the trip passed in, and stores
     * the current date when the trip brings none. The address and user are read without a null
     * check.
     */
    private void saveTrip(Trip trip){
        ContentValues values;
        YaxiAddress address;

        // Only logged; by then addTrip has already cleared the table.
        if(trip == null){
            Log.v("yaxi","Trip nulo al salvar");
        }else{
            address = trip.getAddress();
            values = new ContentValues();

            // A trip without a status gets today's date, not one an earlier trip left on the shared
            // constant it is given.
            Calendar timestamp = trip.getStatus() == null || trip.getStatus().timestamp == null
                    ? Calendar.getInstance() : trip.getStatus().timestamp;
            // Runs after the timestamp is chosen, so a trip that arrived without a status still
            // gets today's date.
            if(trip.getStatus() == null){
                trip.setStatus(Trip.TripStatus.TAXI_EN_CAMINO);
            }

            values.put(TripHistorySQLHelper.CALLE,address.getRoute());
            values.put(TripHistorySQLHelper.NUMERO,address.getStreetNumber());
            values.put(TripHistorySQLHelper.COLONIA,address.getNeighborhood());
            // A missing pickup location is stored as 0.0, and getTrips reads it back as a real
            // location at latitude 0, longitude 0.
            values.put(TripHistorySQLHelper.LATITUD,(trip.getPickupLocation() == null) ? 0.0D : trip.getPickupLocation().getLatitude());
            values.put(TripHistorySQLHelper.LONGITUD,(trip.getPickupLocation() == null) ? 0.0D : trip.getPickupLocation().getLongitude());
            values.put(TripHistorySQLHelper.COMMENT, trip.getComment());
            values.put(TripHistorySQLHelper.TRIP_ID, trip.getCustomTripId());

            values.put(TripHistorySQLHelper.NAME, trip.getUser().getName());
            values.put(TripHistorySQLHelper.LAST_NAME, trip.getUser().getLastName());
            values.put(TripHistorySQLHelper.PHONE_NUMBER, trip.getUser().getTelephone());

            // Calendar months are zero-based, so the 15th of March stores day 15 and month 2.
            // getTrips passes the month straight back to Calendar.set, so the round trip matches.
            values.put(TripHistorySQLHelper.DAY, timestamp.get(Calendar.DAY_OF_MONTH));
            values.put(TripHistorySQLHelper.MONTH, timestamp.get(Calendar.MONTH));
            values.put(TripHistorySQLHelper.YEAR, timestamp.get(Calendar.YEAR));

            // insert reports failure by returning -1 rather than throwing, so the transaction is
            // marked successful either way.
            db.beginTransaction();
            db.insert(TripHistorySQLHelper.TABLE_NAME,null,values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public List<Trip> getTrips(){
        open();
        // The order of this array fixes the cursor indexes used below: 0 to 2 are the address, 3
        // and 4 the location, 5 the comment, 6 the id, 7 to 9 the passenger, and 10, 11, 12 the
        // day, month and year. Only the price is read by name, so reordering the array means
        // changing the indexes.
        String[] columns = new String[] {
                TripHistorySQLHelper.CALLE,
                TripHistorySQLHelper.NUMERO,
                TripHistorySQLHelper.COLONIA,
                TripHistorySQLHelper.LATITUD,
                TripHistorySQLHelper.LONGITUD,
                TripHistorySQLHelper.COMMENT,
                TripHistorySQLHelper.TRIP_ID,
                TripHistorySQLHelper.NAME,
                TripHistorySQLHelper.LAST_NAME,
                TripHistorySQLHelper.PHONE_NUMBER,
                TripHistorySQLHelper.DAY,
                TripHistorySQLHelper.MONTH,
                TripHistorySQLHelper.YEAR,
                TripHistorySQLHelper.TRIP_PRICE
        };

        Trip trip;
        YaxiAddress address;
        YaxiUser passenger;
        Location location;
        Cursor cursor;
        List<Trip> trips = new ArrayList<Trip>();

        cursor = db.query(TripHistorySQLHelper.TABLE_NAME,
                columns, null, null, null, null, null);

        // On an empty table the cursor is already after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            trip = new Trip();
            address = new YaxiAddress();
            passenger = new YaxiUser();

            address.setRoute(cursor.getString(0));
            address.setStreetNumber(cursor.getString(1));
            address.setNeighborhood(cursor.getString(2));

            location = new Location("");
            location.setLatitude(cursor.getDouble(3));
            location.setLongitude(cursor.getDouble(4));

            trip.setPickupLocation(location);
            trip.setAddress(address);
            trip.setCustomTripId(cursor.getString(6));
            // The price column stays NULL until updateTripPrice sets it.
            trip.setTripPrice(cursor.getFloat(cursor.getColumnIndex(TripHistorySQLHelper.TRIP_PRICE)));
            trip.setComment(cursor.getString(5));
            Logger.d("Price: " + trip.getTripPrice() + "custom id: " + trip.getCustomTripId() + " id: " + (trip.getTripId() == null ? "Nulo": trip.getTripId()));

            passenger.setName(cursor.getString(7));
            passenger.setLastName(cursor.getString(8));
            passenger.setTelephone(cursor.getString(9));

            // The status column is never stored, so every rebuilt trip gets this same status.
            Trip.TripStatus status = Trip.TripStatus.HAZ_LLEGADO_A_TU_DESTINO;
            Calendar c = Calendar.getInstance();
            // set(year, month, day) keeps the current time of day. Only the date comes from the
            // row. It is kept on the trip, since the status is a constant shared by every trip.
            c.set(cursor.getInt(12),cursor.getInt(11),cursor.getInt(10));
            trip.setTimeStamp(c);

            trip.setStatus(status);
            trip.setUser(passenger);

            trips.add(trip);
            cursor.moveToNext();
        }
        // The cursor is closed before the helper, while its database is still open.
        cursor.close();
        close();
        return trips;
    }

    public class TripHistorySQLHelper extends SQLiteOpenHelper {
        public static final String CALLE = "calle";
        public static final String NUMERO = "numero";
        public static final String COLONIA = "colonia";
        public static final String LATITUD = "latitud";
        public static final String LONGITUD = "longitud";
        public static final String COMMENT = "comment";
        public static final String TRIP_ID = "trip_id";
        public static final String NAME = "name";
        public static final String LAST_NAME = "last_name";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String DAY = "day";
        public static final String MONTH = "month";
        public static final String YEAR = "year";
        public static final String TRIP_PRICE = "trip_price";

        private static final String DATABASE_NAME = "trip_history.db";
        /**
         * Raising this number makes onUpgrade drop the table on devices that hold an older
         * version.
         */
        private static final int DATABASE_VERSION = 5;
        private static final String TABLE_NAME = "trips";

        /**
         * The column names here must match the constants above, because inserts, updates and
         * queries refer to columns only through those constants.
         */
        private static final String DATABASE_CREATE = "create table " +
                TABLE_NAME +
                "(_id integer primary key autoincrement, " +
                "calle text," +
                "numero text," +
                "colonia text," +
                "latitud real," +
                "longitud real," +
                "comment text," +
                "trip_id text," +
                "name text," +
                "last_name text," +
                "phone_number text,"+
                "day integer,"+
                "month integer,"+
                "year integer,"+
                "trip_price real"+
                ");";

        public TripHistorySQLHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading keeps no rows; the table is recreated empty.
            Log.w(TripHistorySQLHelper.class.getName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
