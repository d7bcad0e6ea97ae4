package com.lanmeren.dm.metadata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class JDBCMetadataTest {

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/dmtest", "dm", "dm");
	}

	private static List<DMMetaColumn> columns(String... names) {
		DMMetaColumn[] cols = new DMMetaColumn[names.length];
		for (int i = 0; i < names.length; i++) {
			cols[i] = new DMMetaColumn();
			cols[i].setColumnName(names[i]);
			cols[i].setMaxLength(10);
		}
		return List.of(cols);
	}

	@Test
	void picksTheMetadataByTypeOrDriver() {
		assertInstanceOf(JDBCPostgresql.class, JDBCTypeEnum.getJdbcMetadataInstance(null, "org.postgresql.Driver"));
		assertInstanceOf(JDBCPostgresql.class, JDBCTypeEnum.getJdbcMetadataInstance("PostgreSQL", null));
		assertInstanceOf(JDBCOracle.class, JDBCTypeEnum.getJdbcMetadataInstance("ORACLE8i", null));
		assertInstanceOf(JDBCMySQL.class, JDBCTypeEnum.getJdbcMetadataInstance(null, "org.gjt.mm.mysql.Driver"));
		assertInstanceOf(JDBCTeradata.class, JDBCTypeEnum.getJdbcMetadataInstance("Teradata", null));
		assertInstanceOf(JDBCInformix.class, JDBCTypeEnum.getJdbcMetadataInstance("Informix", null));
		assertEquals(JDBCGeneric.class, JDBCTypeEnum.getJdbcMetadataInstance("POSTGRESQL", "x").getClass());
	}

	@Test
	void writesAndReadsLobsAndTimesOnPostgres() throws Exception {
		IJDBCMetadata pg = JDBCTypeEnum.getJdbcMetadataInstance("PostgreSQL", null);
		try (Connection conn = connect()) {
			conn.createStatement().execute("CREATE TEMP TABLE meta_t (id int, c text, b bytea, tm time)");
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO meta_t VALUES (?, ?, ?, ?)")) {
				ps.setInt(1, 1);
				pg.processClobDataType(conn, ps, "long text", 2);
				pg.processBlobDataType(conn, ps, new byte[] { 1, 2, 3 }, 3);
				pg.processTimeDateType("12:30:00", ps, 4);
				ps.executeUpdate();
				ps.setInt(1, 2);
				new JDBCTeradata().processClobDataType(conn, ps, "streamed", 2);
				new JDBCTeradata().processBlobDataType(conn, ps, new byte[] { 9 }, 3);
				pg.processTimeDateType("12:30", ps, 4);
				ps.executeUpdate();
				ps.setInt(1, 3);
				new JDBCSAPHANA().processClobDataType(conn, ps, "plain", 2);
				ps.setNull(3, java.sql.Types.BINARY);
				ps.setNull(4, java.sql.Types.TIME);
				ps.executeUpdate();
			}
			String sql = pg.generateSelectSQL(null, "meta_t", columns("id", "c", "b", "tm"), true);
			assertEquals("SELECT \"id\",\"c\",\"b\",\"tm\"\n   FROM meta_t", sql);
			try (ResultSet rs = conn.createStatement().executeQuery(sql + " ORDER BY 1")) {
				DMRecord r = new DMRecord();
				rs.next();
				pg.processReadBlobDataType(conn, rs, r, 3);
				assertArrayEquals(new byte[] { 1, 2, 3 }, r.getDataBytes(0));
				assertEquals("long text", new JDBCInformix().processReadClobDataType(conn, rs, 2));
				assertEquals("12:30:00", rs.getString(4));
				rs.next();
				new JDBCSQLServer().processReadBlobDataType(conn, rs, r, 3);
				assertArrayEquals(new byte[] { 9 }, r.getDataBytes(1));
				assertEquals("streamed", rs.getString(2));
				assertNull(rs.getString(4));
				rs.next();
				pg.processReadBlobDataType(conn, rs, r, 3);
				assertNull(r.getDataObject(2));
				assertEquals("plain", rs.getString(2));
			}
		}
	}

	@Test
	void vendorSelects() {
		JDBCAS400 as400 = new JDBCAS400();
		as400.setProp("CCSID", "937");
		assertEquals("SELECT CAST(\"NAME\" AS VARCHAR(10) CCSID 937)\n   FROM LIB.T", as400.generateSelectSQL("LIB", "T", columns("NAME"), true));
		List<DMMetaColumn> cols = columns("T1");
		cols.get(0).setType(6);
		assertEquals("SELECT time_format(T1, '%H:%i:%s.%f')\n   FROM T", new JDBCMySQL().generateSelectSQL(null, "T", cols, false));
		JDBCOracle ora = new JDBCOracle();
		ora.setProp("oracle.blob.free", "FALSE");
		assertEquals("FALSE", ora.getProp("oracle.blob.free"));
		assertEquals("", ora.getProp("unset"));
	}
}
