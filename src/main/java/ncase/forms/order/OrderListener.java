/*
 * Callback to save a completed order, or to start a new one.
 */
package ncase.forms.order;

public interface OrderListener {
	public void saveOrder(Order orders, boolean commitToHttp);

	public void newOrder();
}
