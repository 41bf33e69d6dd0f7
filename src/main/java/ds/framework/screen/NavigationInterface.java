package ds.framework.screen;

import ds.framework.datatypes.Transport;

/**
 * Navigation between the screens of a group: transports to other screens, going back, and the
 * group's history.
 */
public interface NavigationInterface {
	/**
	 * data is handed to the target screen.
	 */
	public void switchTo(String screenId, Object data);
	public void forward(Transport transport);
	/**
	 * from is the screen the transport starts at; Template's transport items pass their template's
	 * screen.
	 */
	public void useTransport(AbsScreen from, Transport transport);
	/**
	 * Called on the target before it is entered; false refuses the switch.
	 */
	public boolean onTransport(String from, Object data);
	/**
	 * Called before going back; false stops it.
	 */
	public boolean onGoBack();
	/**
	 * @return whether the back request was handled
	 */
	public boolean goBack();
	public boolean isGoingBack();
	public ScreenGroup.HistoryEntry removeLastFromHistory();
	public void clearHistory();
	public void addToHistory(ScreenGroup.HistoryEntry entry);
	public void changeLastHistoryData(Object data);
	public void changeCurrentTransportData(Object data);
}
