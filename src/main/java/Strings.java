import java.io.DataInputStream;

/**
 * The string table. The resource holds a short count, then each string as written by
 * DataOutputStream.writeUTF; a string's id is its index.
 */
public class Strings {
	private static String[] table = new String[0];

	public static void load(String filename) throws Exception {
		DataInputStream in = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(filename));
		table = new String[in.readShort()];
		for(int i = 0; i < table.length; ++i)
			table[i] = in.readUTF();
		in.close();
	}

	public static String get(int id) {
		return table[id];
	}

	/**
	 * Returns the string with "{0}", "{1}", ... replaced by the arguments.
	 */
	public static String format(int id, String[] args) {
		String s = table[id];
		for(int i = 0; i < args.length; ++i) {
			String mark = "{" + i + "}";
			int at = s.indexOf(mark);
			if(at >= 0)
				s = s.substring(0, at) + args[i] + s.substring(at + mark.length());
		}
		return s;
	}
}
