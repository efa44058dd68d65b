/*
 * Describes one result column as a name, a type array of type name, size and scale, and
 * nullability and true-varchar flags. Column values are decoded by resolving type[0] to a
 * SqrmTypes constant.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.ByteBuffer;
import java.sql.SQLException;

class QueryType
{
	public String name;
	public String[] type;
	public Boolean nullable;
	public Boolean isTrueVarChar;
	public long colsize;
	public long datasize;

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

	long getColsize()
	{
		return colsize;
	}

	void setColsize(long size)
	{
		this.colsize = size;
	}

	/**
	 * Excluded from Jackson serialization, and parsing throws NumberFormatException if type[1] is
	 * not an integer.
	 */
	@JsonIgnore(true)
	int getTypeSize()
	{
		return Integer.parseInt(type[1]);
	}

	SqrmTypes getType()
	{
		return SqrmTypes.valueOf(type[0]);
	}

	@JsonIgnore(true)
	Object getObj(ByteBuffer bb)
			throws SQLException
	{
		// The SqrmTypes lookup is repeated on each call, and an unknown type[0] makes valueOf
		// throw IllegalArgumentException.
		return SqrmTypes.valueOf(type[0]).getObj(bb);
	}

	@JsonIgnore(true)
	Object getObj(byte[] data,int offset, int size, boolean isnull)
			throws SQLException
	{
		return SqrmTypes.valueOf(type[0]).getObj(data, offset, size,isnull);
	}
}
