// 触摸点状态，各标志取 0 或 1
public final class Pointer {
	public int x;
	public int y;
	public boolean down;				//按下中
	public boolean released;			//已抬起，待处理
	public boolean dragged;				//按下后拖动过

	/**
	 * Flags arrive as ints and only exactly 1 sets them, so any other value clears them; released
	 * is left as it was.
	 */
	public final void setPressed(int x, int y, int down, int dragged) {
		this.x = x;
		this.y = y;
		this.down = down == 1;
		this.dragged = dragged == 1;
	}

	/**
	 * Clearing down ends the hold, and the caller passes the current drag flag back in so a drag
	 * survives the release.
	 */
	public final void setReleased(int x, int y, int released, int dragged) {
		this.x = x;
		this.y = y;
		this.released = released == 1;
		this.dragged = dragged == 1;
		down = false;
	}
}
