/*
 * Builds a black, 5-pixel-wide driving route line from the taxi position to the destination and
 * adds it to the given map. The constructor stores both coordinate pairs and starts a DrawPolyLine
 * task at once. Its background step gets a driving document from MapDirection, turns it into
 * points and fills the shared rectLine field, which the main-thread step then adds to the map.
 */
package id.oxx.taxiesdriver.ui.helper;

import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;

/*
##    ==============
## CLASS DESCRIPTION
##    ==============
## Draw polyline that is the driving path from the taxi position to the destination
##    ==============
## THREAD INFORMATION
##    ==============
## The path is fetched on a background thread, and the polyline is added to the map on the main thread
 */

public class ParseXML {
    private GoogleMap map;
    private PolylineOptions rectLine;
    private double latitudeTaxi;
    private double longitudeTaxi;
    private double latitudeDestination;
    private double longitudeDestination;

    public ParseXML(GoogleMap maps, double latitudeTaxi, double longitudeTaxi, double latitudeDestination, double longitudeDestination){
        this.map = maps;
        this.latitudeTaxi = latitudeTaxi;
        this.longitudeTaxi = longitudeTaxi;
        this.latitudeDestination = latitudeDestination;
        this.longitudeDestination = longitudeDestination;
        // The task is created last because its field initializers read the coordinates, which must
        // already be set here.
        new DrawPolyLine().execute();
    }

    private class DrawPolyLine extends AsyncTask<Void, Void, Document>{
        LatLng fromPosition = new LatLng(latitudeTaxi, longitudeTaxi);
        LatLng toPosition = new LatLng(latitudeDestination, longitudeDestination);
        MapDirection md = new MapDirection();
        Document doc;

        @Override
        protected Document doInBackground(Void... params) {
            try {
                doc = md.getDocument(fromPosition, toPosition, "driving");
                ArrayList<LatLng> directionPoint = md.getDirection(doc);
                // The line is built only after both calls return, so an IOException leaves
                // rectLine null.
                rectLine = new PolylineOptions().width(5).color(Color.BLACK);

                for (int i = 0; i < directionPoint.size(); i++) {
                    rectLine.add(directionPoint.get(i));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result stays null; onPostExecute reads rectLine instead of its parameter.
            return null;
        }

        @Override
        protected void onPostExecute(final Document doc){
            // Skips drawing when the fetch failed before a line was built.
            if (rectLine != null) {
                map.addPolyline(rectLine);
            }
        }
    }
}
