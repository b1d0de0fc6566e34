// Stand-in for a Google Map (Play Services maps can't run here): it draws no tiles, it keeps the
// routes drawn on it and writes their points as text into the view of its SupportMapFragment.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final TextView view;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        show();
    }

    public void clear() {
        polylines.clear();
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder("map");
        for (PolylineOptions line : polylines) {
            text.append("\nroute: ").append(line.getPoints());
        }
        view.setText(text);
    }
}
