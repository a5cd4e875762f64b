// Stand-in for the phone maker's full-screen Canvas (no registry serves that API): a MIDP Canvas
// in full-screen mode, so the whole screen is the canvas and the soft keys reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
