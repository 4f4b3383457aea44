package standin;

/**
 * Stand-in server's business service (BusinessURL): the order and report issue fills it.
 */
public class BusinessService implements StandInServer.Service {

	public byte[] handle(byte[] body) throws Exception {
		throw new UnsupportedOperationException("BusinessService");
	}
}
