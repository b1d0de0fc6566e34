package id.oxx.taxiesdriver.ui.helper;

import com.google.android.gms.maps.model.LatLng;

import id.oxx.taxiesdriver.request.RequestMethod;
import id.oxx.taxiesdriver.ui.MainActivity;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fetches a route between two points as XML from the directions service, and reads its points.
 */
public class MapDirection {
    /**
     * Blocks until the answer is read. Any failure, an HTTP error or XML that can't be read is an
     * IOException.
     */
    public Document getDocument(LatLng start, LatLng end, String mode) throws IOException {
        String url = MainActivity.SERVER + "directions/xml?origin=" + start.latitude + ","
                + start.longitude + "&destination=" + end.latitude + "," + end.longitude
                + "&mode=" + mode;
        try (Response response = RequestMethod.client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("directions: HTTP " + response.code());
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(response.body().byteStream());
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    /**
     * The start of the first step, then the end of every step.
     */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            if (i == 0) {
                points.add(location(step, "start_location"));
            }
            points.add(location(step, "end_location"));
        }
        return points;
    }

    private LatLng location(Element step, String name) {
        Element location = (Element) step.getElementsByTagName(name).item(0);
        return new LatLng(Double.parseDouble(text(location, "lat")),
                Double.parseDouble(text(location, "lng")));
    }

    private String text(Element parent, String name) {
        return parent.getElementsByTagName(name).item(0).getTextContent().trim();
    }
}
