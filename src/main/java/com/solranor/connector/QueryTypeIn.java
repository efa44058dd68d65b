/*
 * Mirrors QueryType without the colsize and datasize fields. It parses the size from type[1] and
 * decodes values by resolving type[0] to a SqrmTypes constant.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.ByteBuffer;
import java.sql.SQLException;

class QueryTypeIn
{
	public String name;
	public String[] type;
	public Boolean nullable;
	public Boolean isTrueVarChar;

	String getName()
	{
		return name;
	}

	String getTypeParam(int idx)
	{
		return type[idx];
	}

	Boolean isNullable()
	{
		return  nullable;
	}

	Boolean isTrueVarChar()
	{
		return  isTrueVarChar;
	}

	@JsonIgnore(true)
	int getTypeSize()
	{
		return Integer.parseInt(type[1]);
	}

	@JsonIgnore(true)
	Object getObj(ByteBuffer bb)
			throws SQLException
	{
		return SqrmTypes.valueOf(type[0]).getObj(bb);
	}

	@JsonIgnore(true)
	Object getObj(byte[] data, int offset, int size, boolean isnull)
			throws SQLException
	{
		// The isnull flag is passed to SqrmTypes unchanged, and an unknown type[0] makes valueOf
		// throw IllegalArgumentException.
		return SqrmTypes.valueOf(type[0]).getObj(data, offset, size, isnull);
	}
}
