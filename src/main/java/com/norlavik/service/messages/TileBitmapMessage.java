/*
 * Answers a client's request for one map tile image. The TileKey in the message is turned into a
 * PNG path under the map helper's directory. If the file exists, the client gets its absolute path
 * in a CLIENT_GET_TILEBITMAP message; otherwise it gets a CLIENT_ERROR message carrying an
 * IndoorsException and the same tile key.
 */
package com.norlavik.service.messages;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.norlavik.library.IndoorsException;
import com.norlavik.library.model.TileKey;
import com.norlavik.service.MessageType;
import com.norlavik.service.Worker;
import com.norlavik.service.helpers.MapDataHelper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileBitmapMessage extends MessageTask {

    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	private final MapDataHelper mapHelper;

    public TileBitmapMessage(Message message, Worker worker, MapDataHelper mapHelper) {
        super(message, worker);
        this.mapHelper = mapHelper;
    }

	@Override
	public Void execute() {
		Bundle b = message.getData();
		// The loader is set so the TileKey parcelable can be recreated.
		b.setClassLoader(TileKey.class.getClassLoader());
		TileKey tile = b.getParcelable("tile");
		File mapDir = mapHelper.getMapDirectory();
		// The layout is floor/default-map/size/row_col.png; floor 2, size 256, row 3 and column 5
		// give mapDir/2/default-map/256/3_5.png.
		File tileFile = new File(mapDir, tile.getFloorLevel()
				+ "/default-map/" + tile.getTileSize() + "/" + tile.getRow()
				+ "_" + tile.getCol() + ".png");
		if (!tileFile.exists()) {
			logger.error("tile {} does not exist at {}", tile, tileFile);
			Message errorMessage = Message.obtain(null,MessageType.CLIENT_ERROR.ordinal());
			Bundle errorData = new Bundle();
			// The text labels the row as x and the column as y.
			IndoorsException exception = new IndoorsException(
					"No tile for: floorLevel: " + tile.getFloorLevel() + " tileSize: "
							+ tile.getTileSize() + " x: " + tile.getRow()
							+ " y: " + tile.getCol());
			errorData.putSerializable("error", exception);
			// The tile key is echoed back so the client can tell which request failed.
			errorData.putParcelable("tile", tile);
			errorMessage.setData(errorData);
			try {
				client.send(errorMessage);
			} catch (RemoteException e) {
				logger.error("couldn't send error to client", e);
			}
		} else {
			Bundle data = new Bundle();
			data.putParcelable("tile", tile);
			// Only the file location is sent, not the image bytes, so the client reads the file
			// itself.
			data.putString("bitmapLocation", tileFile.getAbsolutePath());
			Message msg = Message.obtain(null,MessageType.CLIENT_GET_TILEBITMAP.ordinal());
			msg.setData(data);
			try {
				client.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
