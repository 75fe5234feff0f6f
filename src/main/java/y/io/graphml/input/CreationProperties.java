package y.io.graphml.input;

import java.util.HashMap;

/** What is known about an element before it is created: its id, its ports, its directedness. */
public class CreationProperties extends HashMap {
}
