package standin;

/**
 * Stand-in server's net card service (NetUpcardURL): the net card issue fills it.
 */
public class NetCardService implements StandInServer.Service {

	public byte[] handle(byte[] body) throws Exception {
		throw new UnsupportedOperationException("NetCardService");
	}
}
