package com.torvibex.toolx.network.interfaces.dox.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.tool.dataobject.standard.ExceptionDataObject;
import com.torvibex.tool.network.LoadServiceRequest;
import com.torvibex.toolx.network.container.ServiceContainer;

import org.junit.jupiter.api.Test;

/**
 * A load-service request loads a service in the container of the DOX service.
 */
class DOXServiceTest {
	/** A class that is no service; it counts the objects made of it. */
	public static class NoService {
		static int created;

		public NoService() {
			created++;
		}
	}

	@Test
	void aClassThatIsNoServiceIsNotCreated() throws Exception {
		ServiceContainer container = new ServiceContainer();
		Object reply = DOXService.process(container, new LoadServiceRequest("NoService", NoService.class.getName(), new String[0]));
		assertInstanceOf(ExceptionDataObject.class, reply);
		assertEquals(0, NoService.created);
		assertNull(container.find("NoService"));
	}
}
