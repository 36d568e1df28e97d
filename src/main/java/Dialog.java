/**
 * Switches the game view to a modal progress screen and back. openDialog saves GameView.state,
 * forces state 3 and sets the progress flags and text. closeDialog redraws once while progress is
 * shown, then restores the saved state, so it must follow a matching openDialog. Progress, tick
 * count and laid-out text are public statics that are updated between the two calls.
 */
public final class Dialog {
	private static boolean dialogOpen;
	private static int savedState;
	public static int tickCount;
	public static int progress;
	public static int[] values;

	public static final void openDialog(final int progress,
			final boolean showProgress, final boolean clearForeground,
			final String loadingText) {
		Dialog.dialogOpen = true;
		Dialog.savedState = GameView.state;
		GameView.state = 3;
		GameView.showProgress = showProgress;
		GameView.needsClear = clearForeground;
		GameView.loadingText = loadingText;
		Dialog.tickCount = 0;
		Dialog.progress = progress;
		Dialog.values = null;
	}

	public static final void addProgress(final int amount) {
		Dialog.progress += amount;
	}

	public static final void splitText(final String text) {
		Dialog.values = FontLayout.layoutText(text, 0);
	}

	public static final void closeDialog() {
		dismissIf(0, true);
		Dialog.dialogOpen = false;
		GameView.showProgress = false;
		GameView.state = Dialog.savedState;
	}

	public static final void dismissIf(final int value, final boolean redraw) {
		if (Dialog.dialogOpen && redraw && GameView.showProgress) {
			GameView.render();
		}
	}

	public static final void tick() {
		++Dialog.tickCount;
	}
}
