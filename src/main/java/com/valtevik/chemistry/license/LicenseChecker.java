package com.valtevik.chemistry.license;

import com.valtevik.ZYL.c.b_2;
import com.valtevik.ZYL.c.g;
import com.valtevik.ZYL.c.o;
import com.valtevik.ZYL.c.v;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks license validity.
 * 
 */
public class LicenseChecker extends com.valtevik.ZYL.c.d {
	/**
	 * Logger for logging.
	 */
	private static final Logger logger = LogManager.getLogger(LicenseChecker.class);

	/**
	 * Product name.
	 */
	public static final String PRODUCT_NAME = "Oxygen PDF Chemistry";

	/**
	 * Name of the property that enables license checking.
	 */
	public static final String ENABLE_LICENSE_PROPERTY = "enable.license";
	/**
	 * Name of the license file.
	 */
	private static final String LICENSE_FILE_NAME = "licensekey.txt";

	/**
	 * The required version.
	 */
	private String requiredVersion;
	/**
	 * Primary locations of the license file.
	 */
	private File primaryLocation;
	/**
	 * Secondary locations of the license file.
	 */
	private File secondaryLocation;

	/**
	 * <code>True</code> if the license key was not found.
	 */
	private boolean licenseMissing;

	/**
	 * Constructor.
	 * 
	 * @param primaryLocation Primary location of the licensekey.txt file.
	 * @param secondaryLocation Secondary location of the licensekey.txt file.
	 */
	public LicenseChecker(File primaryLocation, File secondaryLocation) {
	  this.primaryLocation = primaryLocation;
    this.secondaryLocation = secondaryLocation;
		// The required version is fixed once, at construction.
		this.requiredVersion = c();
		// The superclass reports errors through this field; the cast in checkLicense relies on it
		// being an ErrorCollector.
		b = new ErrorCollector();
	}

	/**
	 * Load the licenses.
	 * 
	 * @throws LicenseException Invalid license
	 */
	public void loadLicenses() throws LicenseException {
	  // Both directories are searched. A key found in the secondary location is validated after
	  // the primary one, and either can throw.
	  File[] dirs = new File[] { primaryLocation, secondaryLocation };
	  searchLicenseFiles(dirs);
	}

	/**
	 * Search the license files in supplied directories.
	 * 
	 * @param dirs The list of directories to search.
	 * @throws LicenseException Invalid license.
	 */
	private void searchLicenseFiles(File[] dirs) throws LicenseException {
		// Reset on every search, so a repeated check reflects the current files.
		licenseMissing = true;

		for (File dir : dirs) {
			if (dir != null) {
				File licFile = new File(dir, LICENSE_FILE_NAME);
				logger.debug("Searching for license in location {}", dir);
				if (licFile.exists()) {
					logger.debug("License key: {}", licFile);
					readLicenseFile(licFile);
					// Set only after readLicenseFile returns, so an invalid key throws without
					// clearing the missing flag.
					licenseMissing = false;
				}
			}
		}

		if (licenseMissing) {
			logger.info("No license key found, generating stamped output.");
		}
	}

	/**
	 * Read the license from the file.
	 * 
	 * @param licFile The license file.
	 * @throws LicenseException Invalid license.
	 */
	private void readLicenseFile(File licFile) throws LicenseException {
		try(InputStream in = new BufferedInputStream(new FileInputStream(licFile))) {
			String licenseKey = o.b(in);
			if (licenseKey == null) {
				// The file exists but yields no key, so the message points to the directory that
				// holds the file.
				throw new LicenseException(buildMissingLicenseMessage(licFile.getParentFile()));
			}
			validateLicense(licenseKey, licFile);
		}
		catch ( IOException e ) {
			throw new LicenseException(MessageFormat.format(
							"Could not read the {0} license file: {1}\n{2}", PRODUCT_NAME, licFile,
							e.getMessage()));
		}
	}

	/**
	 * Builds the missing key message
	 * 
	 * @param parent
	 *          The name of the Chemistry folder.
	 */
	private String buildMissingLicenseMessage(File parent) {
		StringBuilder sb = new StringBuilder();
		sb.append("You must have a valid Oxygen PDF Chemistry license key.\n")
		    .append("Please place your license key in a file named " + " '")
		    .append(LICENSE_FILE_NAME).append("' in the directory '")
		    .append(parent).append("'.\n")
		    .append(
		        "If you don't have a license key or you need more details, please contact sales@vendor.example.\n");

		return sb.toString();
	}

	/**
	 * Validate the license.
	 * 
	 * @param licenseKey The license key.
	 * @param licFile Location of the key.
	 * @throws LicenseException Invalid license.
	 */
	private void validateLicense(String licenseKey, File licFile) throws LicenseException {
		// An empty or blank key is skipped without an error, while the file still counts as found.
		if (licenseKey != null && !licenseKey.trim().isEmpty()) {
			LicenseInfo li = new LicenseInfo();
			try {
			  v checker = new v(li);

				// The key is accepted for either the "Chemistry" or the "Publishing-Engine"
				// component.
				checker.b(licenseKey, requiredVersion,
				    new String[] { "Chemistry", "Publishing-Engine" });

				g licence = checker.c();
				// The cast relies on the default DateFormat being a SimpleDateFormat; the date
				// text follows the default locale.
				SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat
				    .getDateInstance(DateFormat.MEDIUM);
				String date = dateFormat.format(licence.k());
				String name = licence.i();
				String version = licence.p();

				logger.info(MessageFormat.format(
				    "{0} licensed to: {1}, start date: {2}, license version: {3}", PRODUCT_NAME,
				    name, date, version));
			} catch (b_2 e) {
				// A version mismatch gets its own message. Any other failure falls through to the
				// generic handler below.
				throw new LicenseException(MessageFormat.format(
				    "Wrong version number in the license key: {0}, required version number: {1}, license file: {2}",
				    e.getMessage(), requiredVersion, licFile));
			} catch (Exception e) {
				throw new LicenseException("Invalid license:  " + e.getMessage() + " "
				    + licFile.getAbsolutePath());
			}
		}
	}

	public boolean isLicenseMissing() {
		return licenseMissing;
	}

	/**
	 * Checks the license. Throws {@link LicenseException} if it is not valid.
	 */
	public final void checkLicense() throws LicenseException {

		// The collector is reset before loading and closed in the finally block, even when an
		// exception is thrown.
		b.b();
		try {
			if (!d()) {
				loadLicenses();
			}
			if (b.c()) {
				// Collected messages are joined into a single exception.
				throw new LicenseException(((ErrorCollector) b).getMessages());
			}
		} finally {
			b.d();
		}
	}

	/**
	 * Collects all errors in one message.
	 */
	static class ErrorCollector implements com.valtevik.ZYL.c.d._b {
		/**
		 * <code>True</code> if the license failed.
		 */
		private boolean failed = false;

		/**
		 * The error messages.
		 */
		private StringBuilder messages = new StringBuilder();

		@Override
		public void b() {
      failed = false;
		}

		@Override
		public void d() {

		}

		@Override
		public void b(String message) {

		}

		@Override
		public void d(String message) {
			// A newline goes between messages but not before the first one.
			if (messages.length() != 0) {
				messages.append('\n');
			}
			messages.append(message);
		}

		@Override
		public void c(String message) {
			
		}

		@Override
		public boolean c() {
			return failed;
		}

	  /**
	   * Concatenated error messages
	   * 
	   * @return The error messages.
	   */
    public String getMessages() {
      return messages.toString();
    }
	}
}
