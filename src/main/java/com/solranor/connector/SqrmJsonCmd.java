/*
 * Declares the accessor pair through which each command subclass reads and writes its self-named
 * field.
 */
package com.solranor.connector;

/**
 * Base of every command that SolranorJsonHelper.send writes with Jackson. Each command keeps its
 * name in a field whose JSON key is that name, so the server reads the command from the key.
 */
abstract class SqrmJsonCmd {

	abstract String getCmd();

	abstract void setCmd(String cmd);
}
