/*
 * Builds per-column metadata from a server column description (QueryType or QueryTypeIn). Element
 * 0 of the description's type array is mapped to a SolranorTypeId, element 1 is parsed as the size
 * and element 2 as the scale. The nullable and true-varchar flags are copied over.
 */
package com.solranor.connector;

import java.sql.Types;

public class ColumnMetadata {
	/**
	 * Each constant carries the java.sql.Types code that getValue returns.
	 */
	public enum SolranorTypeId {
		Bool(Types.BOOLEAN),
		Tinyint(Types.TINYINT),
		Smallint(Types.SMALLINT),
		Int(Types.INTEGER),
		Bigint(Types.BIGINT),
		Real(Types.REAL),
		Float(Types.DOUBLE),
		Date(Types.DATE),
		DateTime(Types.TIMESTAMP),
		Varchar(Types.VARCHAR),
		NVarchar(Types.NVARCHAR);

		private int value;

		SolranorTypeId(int value){
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	
	public class SolranorType{
		public SolranorTypeId tid;
		public int size;

		public SolranorType(String solranorType, int typeSize){
			// strip the two-character prefix of the server type name
			String sq_type= solranorType.substring(2);
			// Renames the server's type names to enum constant names, and names not listed pass
			// through unchanged. For example "Int" stays Int, while "Double" becomes Float, whose
			// JDBC code is DOUBLE.
			if(sq_type.equals("UByte"))
				sq_type = "Tinyint";
			else if(sq_type.equals("Short"))
				sq_type = "Smallint";
			else if(sq_type.equals("Long"))
				sq_type = "Bigint";
			else if(sq_type.equals("Float"))
				sq_type = "Real";
			else if(sq_type.equals("Double"))
				sq_type = "Float";
			else if(sq_type.equals("Blob"))
				sq_type = "NVarchar";
			// valueOf throws IllegalArgumentException when the remaining name matches no constant,
			// so an unknown server type fails construction.
			tid=SolranorTypeId.valueOf(sq_type);
			this.size = typeSize;
		}
	}

	public String name;
	public SolranorType type;
	int typeSize;
	int scale;
	public Boolean isNul;
	public Boolean isTvc;
	
	public ColumnMetadata(QueryTypeIn queryTypeIn){
		// The name is set empty rather than taken from the input.
		name = "";
		type = new SolranorType(queryTypeIn.type[0], queryTypeIn.getTypeSize());
		isNul = queryTypeIn.nullable;
		isTvc = queryTypeIn.isTrueVarChar;
		// Throws NumberFormatException if type[2] is not an integer.
		scale = Integer.parseInt(queryTypeIn.type[2]);
	}
	
	public ColumnMetadata(QueryType queryType){
		name = queryType.name;
		type = new SolranorType(queryType.type[0], queryType.getTypeSize());
		isNul = queryType.nullable;
		isTvc = queryType.isTrueVarChar;
		scale = Integer.parseInt(queryType.type[2]);
	}
	
}
