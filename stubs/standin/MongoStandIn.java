package standin;

import cn.dornetec.framework.core.util.ConfigUtil;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the MongoDB server that holds the platform data: an in-memory server
 * (de.bwaldvogel:mongo-java-server) on the host and port of spring.data.mongodb.host.
 * Its data lives only as long as the process.
 */
public class MongoStandIn {

	public static void main(String[] args) throws Exception {
		((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
		String[] hostAndPort = ConfigUtil.getLocalConfig("spring.data.mongodb.host", "127.0.0.1:27017").split(",")[0].split(":");
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(hostAndPort[0], hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : 27017);
		System.out.println("Mongo stand-in listening on " + server.getLocalAddress());
		Thread.currentThread().join();
	}
}
