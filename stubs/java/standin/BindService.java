package standin;

/**
 * Stand-in server's bind server (UpayBindURL): the bind issue fills it.
 */
public class BindService implements StandInServer.Service {

	public byte[] handle(byte[] body) throws Exception {
		throw new UnsupportedOperationException("BindService");
	}
}
