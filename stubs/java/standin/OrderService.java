package standin;

/**
 * Stand-in server's order service (MPIURL): the order and report issue fills it.
 */
public class OrderService implements StandInServer.Service {

	public byte[] handle(byte[] body) throws Exception {
		throw new UnsupportedOperationException("OrderService");
	}
}
