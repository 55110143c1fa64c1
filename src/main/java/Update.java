/*
 * Checks a web server for a newer release of the running MIDlet and keeps what the server replied.
 * isNewVersion builds a query from the MIDlet's version, info URL, name and the two widths given
 * to the constructor, reads the reply over HTTP and splits it into a version, an update URL and
 * release notes. The getters return the results of the most recent isNewVersion call, so they
 * return null until it has run.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class Update {
	private String nver = null;
	private String relnotes = null;
	private int mwidth = 0;
	private int cwidth = 0;
	private String updurl = null;
	private MIDlet midl;

	public Update(int mwidth, int cwidth, MIDlet midl) {
		super();
		this.mwidth = mwidth;
		this.cwidth = cwidth;
		this.midl = midl;
	}
	
	public String getRelnotes() {
		return relnotes;
	}
	
	public String getNewVersion() {
		return nver;
	}
	
	public String getUpdURL() {
		return updurl;
	}
	
	public boolean isNewVersion() {
		HttpConnection connection = null;
		InputStream iStrm = null;
		StringBuffer buffer = new StringBuffer();
		String newUrl = null;

		// Cleared so that a failed request cannot report the version from an earlier call.
		nver = null;
		relnotes = null;

		String version = "v" + midl.getAppProperty( "MIDlet-Version" );
		String infoUrl = midl.getAppProperty("MIDlet-Info-URL");
		String name = midl.getAppProperty("MIDlet-Name");
		// The info URL is used as a plain prefix, so "upd.php" is appended directly to it; a
		// version of 1.2 is sent as v=v1.2.
		String url = infoUrl + "upd.php?v=" + version + "&" + "m=" + name + "&w=" + Integer.toString(mwidth) + "&c=" + Integer.toString(cwidth);
		try {
			int ch = 0;
			connection = (HttpConnection) Connector.open(url, Connector.READ ,true);
			iStrm = connection.openDataInputStream();
			// find out the size (Possible: -1 => unknown)
			int fileSize = (int) connection.getLength();
			// An unknown or zero length falls back to a cap of 4000 bytes read.
			if(fileSize<=0) fileSize=4000;
			int n = 0;
			int state = 0;
			// response: <version>*<update url>\n<release notes>
			while ((ch = iStrm.read()) != -1 && n < fileSize) {
				if(0==state) {
					if('*'==ch) {
						nver = buffer.toString();
						buffer = new StringBuffer();
						state++;
					} else {
						buffer.append((char) ch);						
					}
				} else if(1==state) {
					if('\n'==ch) {
						newUrl = buffer.toString();
						buffer = new StringBuffer();
						state++;
					} else {
						buffer.append((char) ch);						
					}
				} else {
					buffer.append((char) ch);
				}
				n++;
			}
			if( null != iStrm ) iStrm.close();
			if( null != connection ) connection.close();
		} catch(Exception e) {
		}
		connection = null;
		iStrm = null;
		
		if(null != nver) {
			// A version field of "ok" means no update is available.
			if(nver.compareTo("ok") == 0 ) {
				nver = null;
			}
		}

		// If no '*' ever arrived, the whole reply ends up here as notes and nver stays null.
		relnotes = buffer.toString();
		updurl = newUrl;
		
		return (null != nver);
	}
}
