/*
 * Registers a directory of map data for the sending client. The session is looked up from the
 * reply messenger, and the "directory" file in the bundle is checked. The directory is optionally
 * made the client's default, then added to both the session list and the locator.
 */
package com.norlavik.service.messages;

import android.os.Bundle;
import android.os.Message;

import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;
import com.norlavik.service.helpers.LocatorHelper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddMapDirectoryMessage extends MessageTask {

    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	private final LocatorHelper locatorHelper;

    public AddMapDirectoryMessage(Message message, Worker worker, LocatorHelper locatorHelper) {
        super(message, worker);
        this.locatorHelper=locatorHelper;
    }

	@Override
	public Void execute() {
		// A message whose messenger has no session is dropped without any log entry.
		ClientSession client = worker.getClient(this.client);
		if (null != client) {
			Bundle data = message.getData();
			File directory = (File) data.getSerializable("directory");
            if (directory != null) {
				// A path that does not exist or is a plain file is rejected here, before any
				// session state changes.
				if (!directory.exists() || !directory.isDirectory()) {
					logger.error("MSG_ADD_MAP_DIRECTORY: invalid directory");
				} else {
					boolean isDefault = data.getBoolean("default");
					// The default is set even when the directory is already listed; the contains
					// check below only guards the list and the locator, so sending the same
					// directory twice registers it once.
					if (isDefault) {
						client.defaultMapDirectory = directory;
					}
                    if (!client.mapDirectories.contains(directory)) {
						client.mapDirectories.add(directory);
						locatorHelper.getLocator().addMapDirectory(directory.getPath());

					}
				}
			} else {
				logger.error(
						"MSG_ADD_MAP_DIRECTORY: wrong parameters, include 'directory' and 'default'");
			}
		}
		return null;
	}
}
