package fr.bradevio.timsscr.jgps;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Represents a Kml file and contains all methods which to write
 * (streaming save)
 *
 */
public class KmlFileWriter {

	private FileOutputStream writer = null;
	private String folderName = null;
	/**
	 * Numbers unnamed placemarks from 1; advances only after a write succeeds.
	 */
	private int index = 1;

	public KmlFileWriter(String folderName, FileOutputStream writer)
			throws IOException {
		super();
		this.writer = writer;
		this.folderName = folderName;
		// The Document element stays open until close() writes the footer.
		writeHeader();
	}

	private void writeHeader() throws IOException {
		String header = "<?xml version='1.0' encoding='UTF-8'?><kml xmlns='http://www.opengis.net/kml/2.2'>"
				+ "<Document>" + "<name>"
				+ folderName + "</name>"
				+ "<description>Trajet du "
				+ folderName + "</description>";
		writer.write(header.getBytes());

	}

	public void writePoint(String name, String description, double longitude,
			double latitude) throws IOException {
		writer.write(getPlacemarkString(name, description, longitude, latitude)
				.getBytes());
		index++;

	}

	private String getPlacemarkString(String name, String description,
			double longitude, double latitude) {

		String placeMarkContent = getParam("name",
				name == null ? String.valueOf(index) : name)
				+ getParam("description",
						description == null ? String.valueOf(index)
								: description) + getPoint(longitude, latitude);
		return "<Placemark>" + placeMarkContent + "</Placemark>\r\n";

	}

	private String getPoint(double longitude, double latitude) {
		// KML expects longitude before latitude in coordinates.
		return "<Point>"
				+ getParam("coordinates", longitude + "," + latitude)
				+ "</Point>";

	}

	private String getParam(String name, String value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	/**
	 * Append the end to the file and close it
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		// The footer must be written before the stream is closed; a closed file is left as it is.
		if (writer.getChannel().isOpen()) {
			writeFooter();
			writer.close();
		}
	}

	private void writeFooter() throws IOException {
		writer.write("</Document></kml>".getBytes());

	}

}
