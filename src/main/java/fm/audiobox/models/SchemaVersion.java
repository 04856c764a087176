package fm.audiobox.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fm.audiobox.IAbxApplication;
import fm.audiobox.StaticAudioBox;
import fm.audiobox.StaticReport;
import fm.audiobox.services.DBService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Row of the db_version table; version is the primary key and holds the application version the
 * schema was last migrated to.
 */
@DatabaseTable(tableName="db_version")
public class SchemaVersion {

	private static Logger log = LoggerFactory.getLogger(SchemaVersion.class);
 

	@DatabaseField(id=true, unique=true, index=true, canBeNull=false)
	private int version;
	
	@DatabaseField(unique=true, canBeNull=false)
	private long lastRunningTime;
	
	private DBService db;
	
	public SchemaVersion() {
	}
	
	public SchemaVersion(DBService db) {
		this.db = db;
	}


	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}


	public long getLastRunningTime() {
		return lastRunningTime;
	}


	public void setLastRunningTime(long lastRunningTime) {
		this.lastRunningTime = lastRunningTime;
	}
	
	public static int getAbxVersion() {
		return (int)IAbxApplication.versionStringToNumber(StaticAudioBox.getAudioBox().getConfiguration().getVersion());
	}
	
	public boolean migration(DBService db, Dao<MediaFileTable, String> mediaFilesDao, Dao<FolderTable, String> folderDao, Dao<SchemaVersion, String> schemaDao) {

		// Declared-method order is not defined by reflection, so migrations must not depend on
		// running in ascending version order.
		Method[] methods = this.getClass().getDeclaredMethods();
		
		Migration info;
		boolean failed = false;
		for (Method method : methods) {
			info = method.getAnnotation(Migration.class);
			if (info != null) {
				// Only migrations newer than the stored version run; each should tolerate a
				// partial earlier run, since a failure keeps the stored version and all run again.
				if (getVersion() < info.version() ) {
					Dao<?, ?> dao = null;
					Migration.Table infoTable = info.table();
					if (infoTable == Migration.Table.media_files) {
						dao = mediaFilesDao;
					} else if (infoTable == Migration.Table.folders) {
						dao = folderDao;
					} else if (infoTable == Migration.Table.version) {
						dao = schemaDao;
					}
					// A Migration whose table has no matching dao is skipped, not run against the
					// wrong table.
					if (dao != null) {
						try {
							log.info("Executing migration: " + method.getName());
							// The method receives exactly one dao argument; a signature with any
							// other arity fails with IllegalArgumentException, which is only
							// logged.
							method.invoke(this, dao);
						} catch (IllegalArgumentException e) {
							log.warn("migration error: " + method.getName(), e);
							failed = true;
						} catch (IllegalAccessException e) {
							log.warn("migration error: " + method.getName(), e);
							failed = true;
						} catch (InvocationTargetException e) {
							log.warn("migration error: " + method.getName(), e);
							failed = true;
						}					
					} else {
						log.error("no dao found for: " + infoTable.toString());
					}

				}
			}
		}
		
		int currentVersion = getVersion();
		try {
			// cannot use update because in update I change the version ^_^
			schemaDao.delete(this);
			// The stored version is raised to the running application version only when no
			// migration failed above.
			if (!failed) setVersion(getAbxVersion());
			setLastRunningTime(System.currentTimeMillis() / 1000);	
			schemaDao.createOrUpdate(this);
		} catch (SQLException e) {
			log.error("Cannot save the version try to update");
			try {
				schemaDao.update(this);
			} catch (SQLException e1) {
				log.error("Cannot save the version into DB nor update: " + e1.getMessage());
				StaticReport.report("Cannot save new versione of DB: " + e.getMessage(), String.valueOf(currentVersion));
			}
		}
		
		// Always true; failures are reported through logs and StaticReport, not the return value.
		return true;
	}
	
	@Migration(table=Migration.Table.media_files, version=103)
	public void addLastOperationTimeColumn(Dao<MediaFileTable, String> mediaFilesDao) throws SQLException {
		try {

			// If the column already exists the ALTER fails and the warning is logged, so rerunning
			// this migration is harmless; any other failure fails the migration.
			mediaFilesDao.executeRaw("ALTER TABLE " + MediaFileTable.class.getAnnotation(DatabaseTable.class).tableName() + " ADD COLUMN " + "lastOperationTime" + "  bigint default 0");
		} catch (SQLException e) {
			log.warn("Cannot perform the migration, " + e.getMessage());
			if (!String.valueOf(e.getCause()).contains("duplicate column")) throw e;
		}		
	}

	@Migration(table=Migration.Table.media_files, version=111)
	public void addRefFileColumn(Dao<MediaFileTable, String> mediaFilesDao) throws SQLException {
		try {
			// Adds a nullable refFile column; existing rows get null. An existing column is
			// no failure.
			mediaFilesDao.executeRaw("ALTER TABLE " + MediaFileTable.class.getAnnotation(DatabaseTable.class).tableName() + " ADD COLUMN " + "refFile" + "  varchar null");
		} catch (SQLException e) {
			log.warn("Cannot perform the migration, " + e.getMessage());
			if (!String.valueOf(e.getCause()).contains("duplicate column")) throw e;
		}		
	}
	
}
