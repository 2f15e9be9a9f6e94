/*
 * Handles push broadcasts whose "type" extra is "mensaje" by parsing the "content" extra as JSON
 * and acting on its inner "type": new trip offers, updates to the current trip, cancellations,
 * blocking and unblocking the driver, or opening an update page. For each matching broadcast,
 * onReceive stores the context and driver credentials in fields, and every helper method reads
 * them from there. Trip handling depends on the stage stored in YaxiTripManager: an offer is shown
 * only in WAITING and moves the stage to REVIEWING_TRIP, updates apply only during an active trip,
 * and a cancel needs a matching trip id.
 */
package com.jallalin.yaxi.driver.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.jallalin.yaxi.api.entities.BlockUser;
import com.jallalin.yaxi.api.entities.Trip;
import com.jallalin.yaxi.api.entities.YaxiDriver;
import com.jallalin.yaxi.api.utils.Utils;
import com.jallalin.yaxi.driver.apphelpers.BlockUserManager;
import com.jallalin.yaxi.driver.apphelpers.TripManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiDriverCredentialsManager;
import com.jallalin.yaxi.driver.apphelpers.YaxiTripManager;
import com.jallalin.yaxi.driver.ui.ActivityNewTrip;
import com.jallalin.yaxi.driver.ui.OnGoingTripActivity;
import com.jallalin.yaxi.driver.ui.TripCancelActivity;
import com.jallalin.yaxi.driver.util.log.Logger;
import com.jallalin.yaxi.driver.utils.Preferencias;
import com.jallalin.yaxi.driver.utils.Utilidades;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class YaxiPushReceiver extends BroadcastReceiver{

	/**
	 * Set at the start of each handled broadcast; the helper methods read these instead of taking
	 * parameters.
	 */
	private YaxiDriver yaxiDriver;
	private Context context;
	
	@Override	  
	public void onReceive(Context context, Intent intent) {
		// Read for every broadcast but only consulted for "trip" offers.
		boolean isServiceActive = Preferencias.getDriverAvailable(context);
		String type = intent.getStringExtra("type");
		// A missing "type" extra is treated as a non-match, so the broadcast is ignored.
		if (type != null ? type.equals("mensaje") : false) {
		this.context = context;
    	yaxiDriver = new YaxiDriverCredentialsManager(context).get();
		    String mensaje = intent.getStringExtra("content");
		    
		    try {
		    	// Malformed content or a missing inner "type" throws JSONException, which the
		    	// catch below logs.
		    	JSONObject jsonData = new JSONObject(mensaje);
		    	String messageType = jsonData.getString("type");
		    	Logger.d("Mensaje recibido tipo:" + messageType );
		    	// All inner types except "trip_cancel" are compared ignoring case; "trip_cancel"
		    	// only logs, "message" does nothing, and unrecognised types fall through with no
		    	// action.
		    	if (messageType.equalsIgnoreCase("trip_update")) {           			        			  //viene tripdata
				    tripUpdate(jsonData.getJSONObject("contents"));
				} else if (messageType.equalsIgnoreCase("block")) {
					blockUser(jsonData.getJSONObject("contents"), true);
				
				} else if (messageType.equalsIgnoreCase("end_block")) {
					//el contenido en vez de ser una operacion contiene un user block
					blockUser(jsonData.getJSONObject("contents"), false);
				
				} else if (messageType.equals("trip_cancel")){
					Logger.d("Cancel, no deberia ser este :C");
				} else if (messageType.equalsIgnoreCase("message")) {      				     //si es message que me ignore
				} else {                   							        		  //si no me cae en ninguno de los anteriores => operacion
					if (messageType.equalsIgnoreCase("update")) {            		  //si es de update me le calo a la operacion
				    	update();
				    	
					} else if (messageType.equalsIgnoreCase("trip")) {   
					// Offers arriving while the driver is unavailable are dropped.
					if (isServiceActive) {
				    	trip(jsonData.getJSONObject("contents"));
					}
					} else if (messageType.equalsIgnoreCase("cancel")) {
						cancelTrip(jsonData.getJSONObject("contents"));
					}
				    
				}
		    } catch (JSONException e) {
		    	e.printStackTrace();
		    }
  	  	}
	}
	
	/**
	 * The parsed state is stored through BlockUserManager before the broadcast that carries it as
	 * the "data" extra.
	 */
	private void blockUser(JSONObject response, boolean block){

		Intent i = new Intent("com.safertaxi.drivers.BLOCK_USER");

		BlockUser bu = parseBlockResponse(response, block);
		i.putExtra("data", bu);
		BlockUserManager buManager = new BlockUserManager(context);
		buManager.create(bu);
		context.sendBroadcast(i);
	}

	/**
	 * Unblocking sets only the blocked flag. For a block, a missing "block_reason" throws to the
	 * outer catch, leaving an object with just the flag set.
	 */
	private BlockUser parseBlockResponse(JSONObject response, boolean block) {
        BlockUser blockUser = new BlockUser();
	
		blockUser.setBlocked(block);
		try {
			if (block) {
	
				blockUser.setBlockMessage(response.getString("block_reason"));
				if(response.has("block_title")) {
				
				
					blockUser.setBlockTitle(response.getString("block_title"));
				}
				blockUser.setBlockTime(0);
				try {
					// The end time is read as UTC and converted to the device zone, e.g. 12:00:00
					// UTC becomes 06:00 on a device at UTC-6; a parse failure leaves the value
					// unset but keeps the rest.
					DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC);
					DateTime dtime = formatter.parseDateTime(response.getString("block_end_utc"));
					blockUser.setInitBlock(dtime.toDateTime(DateTimeZone.getDefault()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(response.has("block_type")){
					String bt = response.getString("block_type");
					// "new_debt_block" and "new_fare" set a block type, and other values leave it
					// unset; for a fare block, button failures are caught here, so the type
					// survives even when the button data is missing.
					if(bt.equals("new_debt_block")){
						blockUser.setBlockType(BlockUser.BlockTypeEnum.DEBT_BLOCK);
					} else if(bt.equals("new_fare")){
	
						blockUser.setBlockType(BlockUser.BlockTypeEnum.FARE_BLOCK);
						try{
							JSONObject newFare = response.getJSONObject("new_fare");
							JSONObject reject = newFare.getJSONObject("reject_button");					
							blockUser.setRejectButtonText(reject.getString("description"));
							blockUser.setRejectButtonUrl(reject.getString("callback_url"));
	
							JSONObject accept = newFare.getJSONObject("accept_button");
							blockUser.setAcceptButtonText(accept.getString("description"));
							blockUser.setAcceptButtonUrl(accept.getString("callback_url"));
	
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}	
			} 
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	return blockUser;
	}
	
	private void cancelTrip(JSONObject response){
		try {
			Logger.d("Cancelando viaje");
			Trip mCurrentTrip = YaxiTripManager.getTrip(context);
			Trip updatedTrip = parseTrip(response);
			YaxiTripManager.DriverStage driverStage = YaxiTripManager.getTripStage(context);
			Logger.d("Nuevo tripID : " + updatedTrip.getTripId() + " custom tripId " + updatedTrip.getCustomTripId() + "  currentTripId " + mCurrentTrip.getTripId() + "  currentCustomTripId " + mCurrentTrip.getCustomTripId());
			// Cancels only the stored trip, matched by tripId, and not while the stage is
			// TRIP_CHARGE or WAITING; any exception is logged.
			if (mCurrentTrip.getTripId().equals(updatedTrip.getTripId()) && !(driverStage == YaxiTripManager.DriverStage.TRIP_CHARGE || driverStage == YaxiTripManager.DriverStage.WAITING)) {
				Logger.d("Cancelando viaje");
						Intent intent = new Intent(context,  TripCancelActivity.class);
						// NEW_TASK is needed to start an activity from a receiver context;
						// CLEAR_TOP reuses an existing instance by clearing activities above it.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(intent);
			} else {
				Logger.d("No se mando cancel "+driverStage.toString());
			}
		} catch (Exception e) {
			Logger.d("errro parseando cancel trip");
			e.printStackTrace();
		}
	}	

	private Trip parseTrip(JSONObject response) throws JSONException {
	 // The driver's compact-car flag from the stored credentials is passed to the trip parser.
	 return Utils.parseJsonTrip(response, yaxiDriver.isCompactCar());
	}
	
	private void trip(JSONObject response){
		try {
			BlockUserManager blockUserManager = new BlockUserManager(context);
			// An incoming offer lifts any stored block and saves it with blocked set to false.
			BlockUser bu = blockUserManager.get();	
			if(bu !=null && bu.isBlocked()){
				bu.setBlocked(false);
				BlockUserManager buManager = new BlockUserManager(context);
				buManager.create(bu);
			}
			Trip newTrip = parseTrip(response);
            TripManager tripManager = new TripManager(yaxiDriver.getId());
			// Only a trip that insertTrip accepts can open the offer screen, and only from
			// WAITING; in other stages it is accepted without any screen being shown.
			boolean insertedTrip = tripManager.insertTrip(newTrip);
			if(insertedTrip){ 
				YaxiTripManager.DriverStage driverStage = YaxiTripManager.getTripStage(context);
				Logger.d("Nuevo Trip: "+driverStage.ordinal());
				if (driverStage == YaxiTripManager.DriverStage.WAITING) {
					Logger.d("Lanzando intent de viaje nuevo");
				    YaxiTripManager.setTripStage(context, YaxiTripManager.DriverStage.REVIEWING_TRIP);
				    Intent newTripIntent = new Intent(context,  ActivityNewTrip.class );
				    newTripIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    if (Utilidades.isICS()) {
				    newTripIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				    }
				    
				    newTripIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    context.startActivity(newTripIntent);
				}
			}

		} catch (JSONException e) {
			Log.e("yaxi","No se pudo recibir el viaje nuevo");
			e.printStackTrace();
		}
	}
	
	private void update(){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK lets the receiver's context start the viewer activity for this fixed page.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("http://download.example/driver"));
		context.startActivity(intent);
	}

	private void tripUpdate(JSONObject response){
		try {
			Trip mCurrentTrip = YaxiTripManager.getTrip(context);
            Trip updatedTrip = parseTrip(response);
            YaxiTripManager.DriverStage driverStage = YaxiTripManager.getTripStage(context);
			// Matches on customTripId, unlike the cancel path, and applies only in stages outside
			// WAITING, REVIEWING_TRIP, TRIP_CHARGE and TRIP_RATE_PASSENGER; the new trip is saved
			// before the ongoing-trip screen opens.
			if (mCurrentTrip.getCustomTripId().equals(updatedTrip.getCustomTripId())
				&& driverStage != YaxiTripManager.DriverStage.WAITING
				&& driverStage != YaxiTripManager.DriverStage.REVIEWING_TRIP
				&& driverStage != YaxiTripManager.DriverStage.TRIP_CHARGE
				&& driverStage != YaxiTripManager.DriverStage.TRIP_RATE_PASSENGER  ) {

				YaxiTripManager.saveTrip(context, updatedTrip);
				Intent ongoingIntent = new Intent(context, OnGoingTripActivity.class);
				ongoingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(ongoingIntent);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
