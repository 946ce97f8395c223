// Stand-in for the GPX parser (org.alternativevision.gpx): writes GPX 1.1 XML through the JDK's XML API.
package org.alternativevision.gpx;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GPXParser {

	private static final String NS = "http://www.topografix.com/GPX/1/1";

	public void writeGPX(GPX gpx, OutputStream out) throws ParserConfigurationException, TransformerException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElementNS(NS, "gpx");
		root.setAttribute("version", "1.1");
		root.setAttribute("creator", gpx.getCreator());
		doc.appendChild(root);
		// Only tracks are written, with all points of a track in one trkseg. The library's GPX
		// bean also holds waypoints and routes, which this stub's bean lacks, so none are ever
		// written.
		for (Track track : gpx.getTracks()) {
			Element trk = doc.createElementNS(NS, "trk");
			root.appendChild(trk);
			if (track.getName() != null)
				trk.appendChild(text(doc, "name", track.getName()));
			Element seg = doc.createElementNS(NS, "trkseg");
			trk.appendChild(seg);
			for (Waypoint wp : track.getTrackPoints()) {
				Element pt = doc.createElementNS(NS, "trkpt");
				pt.setAttribute("lat", String.valueOf(wp.getLatitude()));
				pt.setAttribute("lon", String.valueOf(wp.getLongitude()));
				if (wp.getElevation() != null)
					pt.appendChild(text(doc, "ele", String.valueOf(wp.getElevation())));
				if (wp.getName() != null)
					pt.appendChild(text(doc, "name", wp.getName()));
				seg.appendChild(pt);
			}
		}
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(doc), new StreamResult(out));
	}

	private static Element text(Document doc, String name, String value) {
		Element e = doc.createElementNS(NS, name);
		e.setTextContent(value);
		return e;
	}
}
