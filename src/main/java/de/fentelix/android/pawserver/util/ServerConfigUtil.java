package de.fentelix.android.pawserver.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.fentelix.android.pawserver.PawServerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.paw.server.PawServer;

/**
 * Builds the server.xml text. Top-level children appear in this order: port, log, http, https,
 * passthrough, maxPost, connectionType, then optional proxy and admin blocks.
 */
public class ServerConfigUtil {
	public static String buildServerConfig(PawServer paw, int port,
			boolean proxyHttp, boolean proxyHttps, long max_post_size,
			String connectionType, int logLevel) {
		Document doc;

		Element server = new Element("server");

		Element eport = new Element("port").setText(Integer.toString(port));
		Element elog = new Element("log").setText(Integer.toString(logLevel));

		Element ehttp = new Element("http").setText(proxyHttp ? "true"
				: "false");
		Element ehttps = new Element("https").setText(proxyHttps ? "true"
				: "false");
		Element emaxpost = new Element("maxPost").setText(Long
				.toString(max_post_size));
		Element econnType = new Element("connectionType").setText(connectionType);
		// Passthrough is taken from the server object, not from the parameters.
		Element epass = new Element("passthrough").setText(paw.passThrough?"true":"false");

		server.addContent(eport);
		server.addContent(elog);
		server.addContent(ehttp);
		server.addContent(ehttps);
		server.addContent(epass);
		server.addContent(emaxpost);
		server.addContent(econnType);

		// The proxy block is written only when a host is set. User and password are nested inside
		// it, so they are dropped when there is no host.
		if (paw.proxyHost != null) {
			Comment cproxy = new Comment("Proxy settings");
			server.addContent(cproxy);
			Element ehost = new Element("proxyhost").setText(paw.proxyHost);
			Element eproxyport = new Element("proxyport")
					.setText(paw.proxyPort);

			server.addContent(ehost);
			server.addContent(eproxyport);
			if (paw.proxyUser != null) {
				Element puser = new Element("proxyuser").setText(paw.proxyUser);
				Element ppasswd = new Element("proxypasswd")
						.setText(paw.proxyPasswd);
				server.addContent(puser);
				server.addContent(ppasswd);
			}
		}

		// The admin port is a <port> nested in <admin>, distinct from the top-level <port>.
		if (paw.adminActive) {
			Comment cadmin = new Comment("Admin Server settings");
			server.addContent(cadmin);
			Element admin = new Element("admin");
			Element adminport = new Element("port").setText(paw.adminPort);
			Element adminuser = new Element("user").setText(paw.adminUser);
			Element adminpass = new Element("pass").setText(paw.adminPass);

			admin.addContent(adminport);
			admin.addContent(adminuser);
			admin.addContent(adminpass);
			server.addContent(admin);
		}

		doc = new Document(server);

		return prepareOutput(doc);
	}

	private static String prepareOutput(Document doc) {
		XMLOutputter xo = new XMLOutputter();
		Format format = Format.getPrettyFormat();
		// The declared encoding appears in the XML header of the returned string.
		format.setEncoding("ISO-8859-1");
		xo.setFormat(format);
		return xo.outputString(doc);
	}

	/**
	 * Fetches a setting value from the server.xml file
	 * 
	 * @param setting
	 *            The XML node name
	 * @return The value of this node or an empty string if there was an error
	 *         or the setting was not found
	 */
	public static String getServerSetting(String setting) {
		// An empty string is returned on any parse error or missing element, so an empty value and
		// a missing setting look the same to callers.
		String returnValue = "";
		try {
			SAXBuilder saxBuilder = new SAXBuilder(false);
			Document doc = saxBuilder.build(new File(
					PawServerActivity.SERVER_CONFIG));

			Element root = doc.getRootElement();

			// Only direct children of the root are searched, so "port" finds the top-level port,
			// never the admin port. The value is trimmed.
			returnValue = (root.getChild(setting) != null) ? root
					.getChild(setting).getText().trim() : "";

		} catch (Exception e) {
			// Return empty string
		}
		return returnValue;
	}

	/**
	 * Saves a setting value to the server.xml file
	 * 
	 * @param setting
	 *            the XML tag name
	 * @param value
	 *            the value for this tag
	 * @return true if successful stored, false on error
	 */
	public static boolean storeServerSetting(String setting, String value) {
		boolean returnValue = false;
		File serverConfig = new File(PawServerActivity.SERVER_CONFIG);

		byte[] buf = new byte[(int) serverConfig.length()];
		FileInputStream in = null;
		FileOutputStream out = null;
		String serverConfigContent = "";
		try {
			in = new FileInputStream(serverConfig);
			in.read(buf);
			in.close();
			// The file is edited as text rather than parsed, so comments and layout are kept.
			// Bytes are decoded and re-encoded with the platform default charset.
			serverConfigContent = new String(buf);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ee) {
			}
			return returnValue;
		}

		// Do the replace, after opening an empty element such as <connectionType />
		serverConfigContent = serverConfigContent.replaceAll("<" + setting + "\\s*/>", "<" + setting + "></" + setting + ">");
		Pattern pattern = Pattern.compile("(<" + setting + ">).*?(</" + setting
				+ ">)", Pattern.DOTALL);
		// replaceAll rewrites every element with this name at any depth; "port" also changes
		// <admin><port>. If the tag is absent, nothing changes and true is still returned.
		// The value is escaped as XML text, and quoteReplacement makes "$" and "\" in it literal.
		// The lazy match stops at the first closing tag, and DOTALL lets the match span lines.
		serverConfigContent = pattern.matcher(serverConfigContent).replaceAll(
				"$1" + Matcher.quoteReplacement(new XMLOutputter().escapeElementEntities(value)) + "$2");

		// Write new file
		try {
			out = new FileOutputStream(serverConfig);
			out.write(serverConfigContent.getBytes());
			out.close();
			returnValue = true;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (out != null)
					out.close();
			} catch (IOException ee) {
			}
		}

		return returnValue;
	}
	
	/**
	 * Injects a number of preferences, stored in a java
	 * {@link Properties}-file, into the PawServer preferences.
	 * @param context
	 * @param ppFile
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void injectPreferences(Context context, File ppFile) throws FileNotFoundException, IOException{
		// Writes into the private "PawServer" preferences file.
		SharedPreferences settings = context.getSharedPreferences("PawServer", Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = settings.edit();
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(ppFile);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		Object [] keys = props.keySet().toArray();
		for (Object key : keys) {
			String k = (String)key;
			String val = (String)props.get(key);
			
			//Try to guess the value type
			boolean neverBool = !val.matches("^(true|false)$");
			boolean isInt = false;
			boolean isFloat = false;
			try {
				Float.parseFloat(val);
				//Check if the value has a dot and thus can be parsed into a float
				// but not a int
				isFloat = val.contains(".");
				// For "1.5" this throws, but isFloat was already set, so the float branch is
				// taken.
				Integer.parseInt(val);
				isInt = true;
			} catch (NumberFormatException e) {}
			
			if (!neverBool){
				settingsEditor.putBoolean(k, val.equals("true"));
			} else if (isFloat){
				settingsEditor.putFloat(k, Float.parseFloat(val));
			} else if (isInt){
				settingsEditor.putInt(k, Integer.parseInt(val));
			} else {
				settingsEditor.putString(k, val);
			}
		}
		//Commit the preferences
		settingsEditor.commit();
	}

}
