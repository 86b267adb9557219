import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class CarRegistry {

  /**
   * One slot per car id, filled on demand and shared by all AI cars of that id.
   */
  public AnimSprite[] cars; // cached AI car models

  /** Allocates the car model cache and loads the road bitmaps.
   *  @throws  Exception   thrown if loading fails
   */
  public final void init(int screen, int carID) throws Exception {
    cars = new AnimSprite[CarTable.carIds.length];
    RaceGame.current.loadRoadBitmaps();
  }

  public static void load(DataInputStream ds) throws Exception {
    // ---- load race track segments ----
    RaceGame.current.readTrackSegments(ds);

  }

  public final Turret getCar(int carId, boolean isPlayer) {
    return new Turret(getCarModel(carId, isPlayer), carId);
  }

  /**
   * Returns a new model for the player's car, or a shared, cached model
   * for an AI car.
   */
  public final AnimSprite getCarModel(int carId, boolean isPlayer) {
    // The player always gets a freshly loaded sprite with mode 0; only AI sprites are cached, with
    // mode 2.
    if (isPlayer) {
      return RaceGame.loadSprite("car" + carId, 0);
    } else {
      if (cars[carId] == null) {
          cars[carId] = RaceGame.loadSprite("ai_car" + carId, 2);
      }
    }
    return cars[carId];
  }

  // --------------------------------------------------------------------------

  public static void start() {
    RaceGame.current.updateCamera();
  }

  public static void update() {
    RaceGame.current.updateRevs();
  }

  public static void finish() {
    RaceGame.current.cleanupEffects();
  }

  public static void countdown() {
    if (--RaceGame.current.phaseTimer <= 0) RaceGame.current.countingDown = false;
  }

  // ---- draws the race scene ----
  public static void paint(Graphics g) {
    RaceGame.current.drawSky(g);
    RaceGame.current.drawTrack(g);
    RaceGame.current.drawHud(g);
  }

  // --------------------------------------------------------------------------

  public final void release() {
    // Drops the cache so the sprites can be collected; init must run again before AI cars are
    // requested.
    cars        = null;
  }

}
