package com.elnovio.ant;

import com.elnovio.util.FileUtil;

import gw.util.StreamUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Prints every line of the target file that matches (or, if
 * <code>invertMatch</code> is true, doesn't match) the regular
 * expression to standard output.
 */
public class GrepFileTask extends Task {

	private File _file = null;

	private String _regex = null;

	private Boolean _debug = false;

	private Boolean _invert = false;

	private Boolean _ignoreCase = false;

	static final String MISSING_ATTR_FILE = "Must specify 'file' attribute!";

	static final String MISSING_ATTR_REGEX = "Must specify 'regex' attribute!";
	
	static final String EMPTY_ATTR_REGEX = "'regex' attribute cannot be empty!";

	static final String FILE_DOES_NOT_EXIST = "File \"${file}\" does not exist!";

	public GrepFileTask() {
	}

	/**
	 * Set the file to search.
	 * 
	 * @param file
	 *            The file to search.
	 */
	public void setFile(File file) {
		_file = file;
	}

	/**
	 * Set the regular expression to search for.
	 * 
	 * @param regex
	 *            The regular expression to search for.
	 */
	public void setRegex(String regex) {
		_regex = regex;
	}

	/**
	 * If true, print debugging information during operation.
	 */
	public void setDebug(Boolean debug) {
		_debug = debug;
	}

	/**
	 * If true, print lines that don't match the regular expression. If false,
	 * print lines that do match the regular expression.
	 * 
	 * @param invert
	 *            If true, invert the match logic.
	 */
	public void setInvertMatch(Boolean invert) {
		_invert = invert;
	}

	/**
	 * If true, case-insensitive matching is enabled.
	 */
	public void setIgnoreCase(Boolean ignoreCase) {
		_ignoreCase = ignoreCase;
	}

	/**
	 * Executes the action for this Task.
	 * 
	 * @throws BuildException
	 *             If an error occurs during task execution.
	 */
	public void execute() throws BuildException {

		// Checks run in this order: file attribute, regex attribute, file existence, then an empty
		// regex.
		if (_file == null) {
			throw new BuildException(MISSING_ATTR_FILE);
		} else if (_regex == null) {
			throw new BuildException(MISSING_ATTR_REGEX);
		} else if (!_file.exists()) {
			throw new BuildException(FILE_DOES_NOT_EXIST.replace("${file}", _file.getAbsolutePath()));
		} else if( _regex.length() == 0 ) {
			throw new BuildException(EMPTY_ATTR_REGEX);
		}

		if (_debug) {
			log("[debug] Grepping file " + _file.getAbsolutePath() + " using regex '" + _regex + "'");
			log("[debug] Case-insensitve matching (grep -i) : " + _ignoreCase);
			log("[debug]           Invert matches (grep -v) : " + _invert);
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(FileUtil.getFileReader(_file));
			Pattern pattern;
			// Compiling inside the try turns a bad regex into a BuildException through the
			// PatternSyntaxException handler.
			if (_ignoreCase) {
				pattern = Pattern.compile(_regex, Pattern.CASE_INSENSITIVE);
			} else {
				pattern = Pattern.compile(_regex);
			}
			
			String line;
			while ((line = reader.readLine()) != null) {
				// matches() needs the whole line to match, unlike grep's substring search. The
				// regex "foo" misses "a foo b", so use ".*foo.*" for that.
				boolean match = pattern.matcher(line).matches();
				if (_debug) {
					log("[debug] line (match=" + match + ") : " + line);	
				}
				// Prints the line when the match result differs from invert. With invert on, only
				// non-matching lines are printed.
				if ((match == true && _invert == false)
						|| (match == false && _invert == true)) {
					// Output goes to standard output, not to Ant's log, so Ant's log levels don't
					// filter it.
					System.out.println(line);
				}
			}
		} catch (PatternSyntaxException e) {
			throw new BuildException("Invalid regex pattern, '" + _regex + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new BuildException("Caught IOException: " + e.getMessage(), e);
		} finally {
			// Swallowing a close failure keeps it from replacing an exception thrown in the body.
			try {
				StreamUtil.close(reader);
			} catch (IOException e) { 
				// failure to close the reader is ignored
			}
		}
	}
}
