package audit;

import akka.actor.ActorSystem;

import exceptions.ServiceException;

/**
 * Static holder for the actor system whose event stream carries audit messages.
 */
public class Audit {

  private static ActorSystem system;

  public static void initialize(final ActorSystem actorSystem) {
    system = actorSystem;
  }

  public static ActorSystem getActorSystem() {
    if (system == null) {
      throw new ServiceException("Audit has not been initialized correctly",null);
    }
    return system;
  }
}
