/**
 * Prints lines to standard output indented four spaces per level; printAndIndent raises the level
 * after its line, unindentAndPrint lowers it before.
 */
public final class IndentLog {
	private static int indent = 0;
	private static String indentUnit = "    ";

	public static void printAndIndent(String str) {
		printLine(str);
		indent++;
	}

	public static void unindentAndPrint(String str) {
		indent--;
		printLine(str);
	}

	public static void printLine(String str) {
		for (int i = 0; i < indent; ++i)
			System.out.print(indentUnit);
		System.out.println(str);
	}
}
