import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

public class WorldRenderer3D extends Entity implements Drawable
{
   private int childAddCount = 0;

   // Pairs of (pickup item type, sprite index in the sprite package)
   private static final int[] pickupSlots = { 0, 5,
                           1, 6,
                           3, 7,
                           4, 8,
                           5, 9,
                           6, 10,
                           2, 0
                         };

   /**
    * Position bits for props: 1 and 16 are the outer sides, 2 and 8 the inner sides, 4 the centre
    * and 32 the full side offset.
    */
   private static final int[] directionBits = { 1, 2, 4, 8, 16, 32 };
   
   // Constants to store the params for the scene scales for each layout
   private static final float[][] sceneScales =
   {
        { 20.0f, 10.0f, 15.0f, 20.0f, 24.0f },
       
       {},

       { 20.0f, 10.0f, 15.0f, 24.0f, 24.0f },
       
       { 20.0f, 10.0f, 15.0f, 20.0f, 24.6f },

       {},

       {}
   };
   
   /**
    * Indexed by (type - 1) plus 3 for variant 4. Ground rows are { userID, kind, flags, spawn
    * mask, tile type }, prop rows are { userID, kind, flags, position mask, weight }, and a kind 5
    * row may add an alpha percent.
    */
   private static final int[][][] layoutTableA =
   {
       {  // userID, type, mesh stuff..., type, stuff...
            { 117,  1,  2,  1,  1 }, { 120,  1,  2,  0,  2 }, { 123,  1,  0, 31,  0 }, { 124,  5,   },
            { 112,  2,  5,  4,  1 }, { 113,  2, 32, 27,  2 }, { 114,  2, 32, 24,  2 }, { 115,  2, 32, 27,  2 },
                                                              { 119,  2, 32, 27,  2 }, { 118,  2, 32,  3,  2 },
            { 116,  3 }, { 121,  3 }, { 122,  4 }
       },
       
       {
            { 115,  1,  2, 17,  1 }, { 112,  1,  2,  0,  0 }, { 116,  1,128, 63,  0 }, { 117,  5, 10 },
            { 106,  3 }, { 113,  3 }, { 114,  4 },
            { 107,  2, 32, 27,  1 }, { 111,  2, 32, 27,  1 }, { 110,  2, 32, 27,  1 }, { 108,  2, 32, 27,  1 },
            { 109,  2, 32, 27,  2 }
       },
       
       {
            { 117,  1,  2, 17,  1 }, { 107,  1, 66,  0,  0 }, { 118,  1,128, 63,  0 }, { 108,  5 },
            { 109,  3 }, { 110,  4 }, { 111,  4 },
            { 115,  2,  0,  1,  1 }, { 113,  2,  0, 10,  1 }, { 112,  2,  0,  8,  3 }, { 114,  2,  0, 10,  2 },
            { 116,  2, 32, 10,  3 }
       },
       
       {
            {  83,  1,128,  0,  0 }, {  86,  1,  0,  0,  1 }, {  84,  1,  0,  0,  2 }, {  85,  1,  0,  0,  3 },
            {  87,  1, 66,  0,  0 }, {  88,  5 },
            {  80,  6 }, {  81,  4 }, {  82,  4 }
       },
       
       {
            {  84,  1,128,  0,  0 }, {  85,  1,  0,  0,  1 }, {  86,  1,  0,  0,  2 }, {  87,  1,  0,  0,  3 },
            {  80,  1, 66,  0,  0 }, {  88,  5, 10 },
            {  81,  6 }, {  82,  4 }, {  83,  4 }
       },
       
       {
            {  74,  1,128,  0,  0 }, {  78,  1,  0,  0,  1 }, {  79,  1,  0,  0,  2 }, {  77,  1, 66,  0,  0 },
            {  76,  5 },
            {  72,  6 }, {  73,  4 }, {  75,  4 }
       }
   };

   private static final int[][][] layoutTableB =
   {
       {  // userID, type, mesh stuff..., type, stuff...
            { 117,  1,  2,  1,  1 }, { 120,  1,  2,  0,  2 }, { 123,  1,  0, 31,  0 }, { 124,  5,   },
            { 112,  2,  5,  4,  1 }, { 113,  2, 32, 27,  2 }, { 114,  2, 32, 24,  2 }, { 115,  2, 32, 27,  2 },
                                                              { 119,  2, 32, 27,  2 }, { 118,  2, 32,  3,  2 },
            { 116,  3 }, { 121,  3 }, { 122,  4 }
       },
       
       {
            { 115,  1,  2, 17,  1 }, { 116,  1,128, 63,  0 }, { 117,  5, 10 },
            { 106,  3 }, { 113,  3 }, { 114,  4 },
            { 107,  2, 32, 27,  1 }, { 111,  2, 32, 27,  1 }, { 110,  2, 32, 27,  1 }, { 108,  2, 32, 27,  1 },
            { 109,  2, 32, 27,  2 }
       },
       
       {
            { 107,  1,  2, 17,  1 }, { 108,  1,128, 63,  0 }, { 109,  5 },
            {  99,  3 }, { 100,  4 }, { 101,  4 },
            { 105,  2,  0,  1,  1 }, { 103,  2,  0, 10,  1 }, { 102,  2,  0,  8,  3 }, { 104,  2,  0, 10,  2 },
            { 106,  2, 32, 10,  3 }
       },
       
       {
            {  83,  1,128,  0,  0 }, {  86,  1,  0,  0,  1 }, {  84,  1,  0,  0,  2 }, {  85,  1,  0,  0,  3 },
            {  88,  5 },
            {  80,  6 }, {  81,  4 }, {  82,  4 }
       },
       
       {
            {  84,  1,128,  0,  0 }, {  85,  1,  0,  0,  1 }, {  86,  1,  0,  0,  2 }, {  87,  1,  0,  0,  3 },
            {  88,  5, 10 },
            {  81,  6 }, {  82,  4 }, {  83,  4 }
       },
       
       {
            {  66,  1,128,  0,  0 }, {  69,  1,  0,  0,  1 }, {  70,  1,  0,  0,  2 },
            {  68,  5 },
            {  64,  6 }, {  65,  4 }, {  67,  4 }
       }
   };

   private static final int[][][] layoutTableC =
   {
       {
            {  69,  1,  0, 31,  0 }, {  70,  1,  0,  0,  1 },
            {  63,  2,  5,  4,  1 }, {  64,  2, 32, 27,  2 }, 
            {  65,  3 }, {  66,  3 }, {  67,  4 }
       },
       
       {
            {  71,  1,  2, 17,  1 }, {  72,  1,128, 63,  0 },
            {  66,  3 }, {  69,  3 }, {  70,  4 },
            {  67,  2, 32, 27,  1 }, {  68,  2, 32, 27,  2 }
       },
       
       {
            {  72,  1,  2, 17,  1 }, {  73,  1,128, 63,  0 },
            {  67,  3 }, {  68,  4 }, {  69,  4 },
            {  70,  2,  0,  1,  1 }, {  71,  2, 32, 10,  3 }
       },
       
       {
            {  70,  1,128,  0,  0 }, {  69,  1,  0,  0,  1 }, {  67,  1,  0,  0,  2 }, {  68,  1,  0,  0,  3 },
            {  64,  6 }, {  65,  4 }, {  66,  4 }
       },
       
       {
            {  78,  1,128,  0,  0 }, {  75,  1,  0,  0,  1 }, {  76,  1,  0,  0,  2 }, {  79,  1,  0,  0,  3 },
            {  72,  6 }, {  74,  4 }, {  73,  4 }
       },
       
       {
            {  60,  1,128,  0,  0 }, {  59,  1,  0,  0,  1 }, {  61,  1,  0,  0,  2 },
            {  56,  6 }, {  57,  4 }, {  58,  4 }
       }
   };
   
   private Graphics3D graphics3D;
   private int viewWidth, viewHeight;          // The bounds of the area the world is drawn in
   
   private Light light;
   private static Fog fog = null;
   private Background background;
   
   /**
    * Fields: camera X, Y and Z translation, X rotation in degrees, and field of view.
    */
   private static final float[] cameraPresetA = { 0.0f, 29.0f,  8.0f, 5.5f, 90.0f };
   private static final float[] cameraPresetB = { 0.0f, 29.5f,  7.0f, 10.0f, 110.0f };
   private static final float[] cameraPresetC = { 0.0f, 28.0f,  9.0f, 5.0f, 80.0f };
   private static final float[] cameraPresetD = { 0.0f, 50.0f, 2.0f, -90.0f, 90.0f };
      private static final float[] cameraPresetE =  {0.0f, 20.0f, -40f, -160, 90.0f };
   
   private static final float[] defaultCameraPreset = cameraPresetA;
   private static final float[] alternateCameraPreset = cameraPresetB;
   
   private float[] cameraParams;               // An array containing camera settings (translation, rotation, fov)
   private float[] cameraStartParams;          // The initial camera settings when transitioning to new camera settings
   private float[] cameraTargetParams;         // The target camera settings to transition to in the setCameraParams() method
   private float cameraRoll;                   // A rotation of the camera on the z axis
   private boolean cameraTransitioning;        // Whether the camera should be transitioning to new settings
   private int transitionFrames;               // The number of frames the transition is supposed to last
   private int transitionFrame;                // The current frame in a camera transitioning (from 1 to transitionFrames)
   private float cameraOffsetX, cameraOffsetY; // The X and Y offset of the camera (relative to where it should be without these)
   private Camera camera;                      // The camera used for the 3D rendering
   private float aspectRatio;                  // The aspect ratio of the camera
   private Transform cameraTransform;          // The transform (position/rotation) of the camera
   
   private int loadedType = -1, loadedVariant = -1; // The id of the currently loaded level type and variant (-1 if none are loaded)
   
   private float laneSpacing; // The angle between consecutive ground tiles
   private float sideOffset; // The maximum sideways angle used for placing items and props
   private float sideStep; // The sideways angle a prop is moved from its center when placed on an inner side position
   private float sideStepWide; // Same as sideStep but for the outer side positions
   private float itemYOffset; // The vertical offset for pickups
   private float angleScale; // A travelled distance is multiplied with this to get the rotation angle
   private float tiltScale; // A horizontal position is multiplied with this to get the sideways angle
   private float itemHeightScale;
   
   private float worldAngle;    // The current angle of the world, used for rotation
   private Group renderGroup;      // A group containing all nodes that should be rendered
   private Transform renderTransform; // The transform of the renderGroup, this should only contain rotation
   private float groundBaseOffset; // A constant angular offset for the ground
   private float groundScrollOffset; // The offset of ground for scrolling
   private Mesh[] groundMeshes;          // The ground meshes
   private int[] groundMeshFlags;        // The meshlayout flags for ground, describes various properties
   private int[] groundMeshSpawn;        // Bitmask of the positions props may spawn at on this ground tile
   private int[][] groundMeshIndex;      // The indices of the ground meshes for each tile type
   private Vector groundNodes;          // The currently shown ground nodes
   private Vector groundNodeTypes;      // Connections between ground and its mesh index
   private int groundSpecialCount;      // The number of special ground tiles currently loaded
   /**
    * 0x1000000 is set once a tile's mesh has been spawned.
    */
   private Vector groundColumnTypes;    // The ground variant for each upcoming tile (low 24 bits), 0x1000000 marks an already spawned tile
   private int groundLastIndex;         // The row index of the newest entry in groundColumnTypes

   private Transform propTransform;    // The transform of the props animation (group, vertical rotation)
   private Group propGroup;            // The group containing the repeating prop meshes
   private float propPeriod;           // The angle that determines the cycle time at which a prop group cycles
   private float propStartAngle;       // The start angle of the first prop group (each additional will be equally spaced with propPeriod)
   private float propAngle;            // The current animation angle of the prop group
   private float propSpeed;            // The extra speed at which the prop group is currently rotating
   private float spawnMaxZ;               // The maximum distance at which pickups can be spawned
   private float spawnMinZ;               // The minimum distance at which pickups can be spawned
   private Node[][] pickupNodes;           // All loaded pickup-item meshes (not instances of these, but their "source")
   private Node[][] obstacleNodes;         // All loaded obstacles (not instances of these, but their "source")
   private int pickupHeadIndex, pickupTailIndex; // The item indices of the head and tail items in the pickupInstances vector
   private Vector pickupInstances;      // All currently active pickup items
   
   private float laneMinAngle;         // The minimum world angle for which a prop is kept
   private float laneMaxAngle;         // The maximum world angle for which a prop is kept
   private float laneStep;             // The difference in angle between each lane
   private float laneSpawnThreshold;   // The angle since the last spawn must be larger than this to spawn a prop (calculated as laneStep * 0.75f)
   private Node[] propNodes;           // The nodes for small props
   private int[] propFlags;            // The meshlayout flags for prop nodes, describes various properties
   private int[] propTypeMask;         // The position masks for props (bitmasks of the positions the prop can spawn at)
   private int[] propWeights;          // The relative probability for each prop to be spawned
   private int[] propCounts;           // The current number of active props of each type (parallel with propNodes)
   private Vector activeProps;          // All currently active prop instances
   private Vector activePropAngles;     // The spawn angles of all currently active props (one for each prop instance)
   private Vector activePropTypes;      // The prop type index for all active props (one for each prop instance)

   private float propDistance;         // The angle the world has rotated since the last prop was spawned
   private int lastSpawnedType;        // The ground mesh index that was last spawned
   
   private int playerDistance;         // The distance the player has been since last update
   private int prevPlayerDistance;     // The previous distance
   
   private int fadeStep;               // The current iteration in the color fade (from 0 to fadeSteps)
   private int fadeSteps;              // The number of steps it should take to go from the starting color to the ending color
   private int fadeColor;              // The current light color
   private int fadeStartColor;         // The color that a fade started from
   private int fadeEndColor;           // The color that a color fade is going towards
   
   private int alphaStep;              // The current iteration in the alpha fade (from 0 to alphaSteps)
   private int alphaSteps;             // The number of steps to fade alpha in/out
   private int alphaCurrent;           // The current level of alpha
   private int alphaStart;             // The start val for current alpha fade
   private int alphaEnd;               // The end val for current alpha fade
   
   private int flashPeak;            // The peak strength of the colored flash
   private int flashCurrent;         // The current strength of the colored flash
   private int flashRise;            // The duration of the rise in flash strength
   private int flashFall;            // The duration of the fall in flash strength
   private int flashStep;            // The current step in the colored flash (0 to flashTotal)
   private int flashTotal;           // The duration of a complete colored flash (from start to zero)
   private int flashBaseColor;       // The color of the flash
   private int flashAlpha;           // The alpha value used at the flash peak
   
   private int animationFrame;       // The animation step for sprites
   
   private int overlayMode;          // The overlay mode to use (0: overlay off, 1: overlay on)
   private Node overlayNode;      // The overlay node to render
   private Transform[] overlayTransforms; // The extra transforms to be used with the overlay objects
   private static float overlayAngle;

   public WorldRenderer3D()
   {
      super();

      initScene();
   }

   public void reset()
   {
      activeProps = null;
      pickupInstances = null;

      groundNodes = null;
      propGroup = null;
      groundMeshIndex = null;
     
      overlayNode = null;
      overlayTransforms = null;
      
      background.setImage(null);
   
      renderGroup = new Group();

      loadedType = -1;
      loadedVariant = -1;
   }
   public void release()
   {
      Log.log( "WorldRenderer3D.unloadItems()" );
         
      clearPickups();
      pickupNodes = null;
   }
   
   private void initScene()
   {
      // Create and initialize the 3D objects
      graphics3D = Graphics3D.getInstance();
      // Removes earlier lights so the ambient light added below is the only one.
      graphics3D.resetLights(); // Removes all lights
      
      initCameraArrays();
      
      graphics3D.setCamera(camera, cameraTransform);

      // The background starts without color clearing
      background = new Background();
      // Color clearing is turned on once setBackgroundImage sets an image or a color.
      background.setColorClearEnable(false);
      
      renderGroup = new Group();
      renderTransform = new Transform();
      
      // Instantiate the ambient light
      light = new Light();
      light.setMode(Light.AMBIENT);
      graphics3D.addLight(light, new Transform());

      // Set white color and full alpha immediately
      startFade(0xffffff, 100, 0);
   }

   private void initCameraArrays()
   {
      // Instantiate camera
      camera = new Camera();
      cameraTransform = new Transform();

      // Create the arrays to store the camera settings
      cameraParams = new float[5];
      cameraStartParams = new float[5];
      cameraTargetParams = new float[5];
   }

   public void moveTo(int x, int y)
   {
      // Set the viewport size and position
      viewWidth = 240;
      viewHeight = 320;
      posX = Entity.toFixed( GameScreen.offsetX + (GameScreen.screenWidth - viewWidth) / 2 );
      posY = Entity.toFixed( GameScreen.bottomY - viewHeight );
            
      // Set the aspect ratio of the camera
      aspectRatio = (float) viewWidth / viewHeight;
      
      // Set the appropriate camera settings
      resetCamera();
   }
   
   public void paint(Graphics graphics)
   {
      // Bind the graphics object to the renderer with depth buffering and no hints
      graphics3D.bindTarget(graphics, true, 0);
      
      // Size the rendered graphics and position it on the screen
      graphics3D.setViewport(Entity.fromFixed(posX), Entity.fromFixed(posY), viewWidth, viewHeight);

      // Clear the area to show background (or set color to the background color)
      graphics3D.clear(background);
      
      // Render the overlay node when enabled
      if (overlayNode != null && overlayMode == 1) {
         graphics3D.render(overlayNode, overlayTransforms[0]);
      }
      
      // Render the prop group first
      if (propGroup != null) {
         graphics3D.render(propGroup, propTransform);
      }

      // Render all items currently within the renderGroup
      graphics3D.render(renderGroup, renderTransform);
          
      // Make the graphics3D object release the graphics object and leave the area clean for 2D rendering
      graphics3D.releaseTarget();

      // Render the player in 2D during gameplay states
      if (Game.state == 4 || Game.state == 2)
         Game.fight.player.paint(graphics);            
   }

   private void setOverlay(Node n, int mode) {
 
      this.overlayMode = mode;
      this.overlayNode = n;
      if (mode == 1) {
         if (overlayTransforms == null || overlayTransforms.length < 1) {
            overlayTransforms = new Transform[1];
            overlayTransforms[0] = new Transform();
         }
         else {
            overlayTransforms[0].setIdentity();
         }
         // 35 makes the next updateOverlay rebuild the overlay transform.
         overlayAngle = 35;
      }
   }
   
   private void updateOverlay() {
      if (overlayMode == 1) {
         overlayAngle++;
      
         // After a rebuild the Z rotation is overlayAngle - 35 (e.g. -34); each later frame adds 1
         // degree until the angle reaches 35 and the transform is rebuilt.
         if (overlayAngle >= 35) {
            overlayAngle %= 35;
            overlayTransforms[0].setIdentity();
            overlayTransforms[0].postTranslate(0, 5.0f, -35.0f); // Move away
            
            if (loadedVariant == 4) {
               overlayTransforms[0].postScale(1.25f,  1.25f,  1.25f);
            }

            overlayTransforms[0].postRotate(10, 1, 0, 0); 
            overlayTransforms[0].postRotate(overlayAngle-35, 0, 0, 1);
         }
         else {
                        overlayTransforms[0].postRotate(1, 0, 0, 1);
         }
      }
   }
   
   public void update()
   {
      GameCollectSequence gcs;
      
      // If we're in gameplay, update...
      if ( Game.state == 2 || Game.state == 4 )
      {
         gcs = Game.fight;
         
         float ad;
            
         // Keep track of distance tavelled
         prevPlayerDistance = playerDistance;
         playerDistance = gcs.player.position;
         int distDelta = playerDistance - prevPlayerDistance;         
         
         // Scroll the world
         ad = angleScale * distDelta;
         propDistance += ad;
         worldAngle = (worldAngle + ad) % 360.0f;
         renderTransform.setIdentity();
         renderTransform.postRotate(worldAngle, 1, 0, 0);
         
         // Update ground, item pickups and props
         updateGround(gcs, ad);
         updatePickups(gcs);
         if ((propNodes != null) && (propNodes.length > 0))
            updateProps(gcs);         
         // Tilt the camera during phase 4
         if (gcs.phase == 4)
         {
            cameraRoll = gcs.targetX / 150.0f;
            updateCamera(true);
         }                  
      }
      else if ( Game.state == 3 || Game.state == 7 )
      {
         // Outside gameplay the ground is filled to 5 plain tiles (type 0, lane 0).
         while (groundNodes.size() < 5)
            showNewGroundMesh(0, 0);
      }
      // Update the color/alpha fades and overlay
      updateFade();
      updateOverlay();
      
      // Animate pickup sprites, should only work for sprites
      if ( pickupInstances != null )
      {
         // Each instance gets a different time, so sprites of the same kind do not animate in
         // step.
         for ( int i = 0; i < pickupInstances.size(); ++i )
            ((Node)pickupInstances.elementAt( i )).animate( animationFrame + i );
      }
      
      // Animate prop sprites
      for ( int i = 0; i < activeProps.size(); ++i )
         ((Node)activeProps.elementAt( i )).animate( animationFrame + i );
      
      // For the sprite animation
      animationFrame++;
            
      // Update the camera
      updateCamera(false);
    }

   private void updateFade()
   {
      boolean colorChange = false; // Whether the color has been changed

      // Fade colors to the final fade color
      if ( fadeStep < fadeSteps )
      {
         fadeStep++;         
         // The fraction runs from 0 to 256; step 3 of 4 gives 192.
         fadeColor = lerpColor( fadeStartColor, fadeEndColor, 256 * fadeStep / fadeSteps );
      }
      
      // Fade alpha to the final alpha level
      if ( alphaStep < alphaSteps )
      {
         alphaStep++;
         int d = alphaEnd - alphaStart;
         // Linear integer steps: 100 to 0 over 4 steps gives 75 after the first step.
         alphaCurrent = alphaStart + (d * alphaStep) / alphaSteps;
      }
      
      // Update the colored flash, rising then falling
      if ( flashStep < flashTotal )
      {
         flashStep++;
         if ( flashStep <= flashRise )
            flashCurrent = (flashPeak * flashStep) / flashRise;
         else
            flashCurrent = flashPeak - (flashPeak * (flashStep - flashRise)) / flashFall;
         
         colorChange = true;
      }
      
      // If a flash is active we must set the color with blended value otherwise set the base (fade) color
      if (colorChange)
      {
         // Set the final color to the blend of original fade color and flash base color
         applyLighting( blendColor( flashBaseColor, fadeColor, flashCurrent * 256 / 100 ), 
                     flashAlpha * flashCurrent / 100 + (alphaCurrent * (100 - flashCurrent)) / 100 );
      }
      else
         applyLighting( fadeColor, alphaCurrent );              
   }
   
   private int multiplyColors( int a, int b )
   {
      // Each 8-bit channel is multiplied and shifted back by 8, so 0xff with 0xff gives 0xfe and
      // 0xff with 0x80 gives 0x7f; a channel never carries into the next.
      return  ((((((a >> 16) & 0xff) * ((b >> 16) & 0xff)) >> 8) << 16) +
               (((((a >> 8) & 0xff) * ((b >> 8) & 0xff)) >> 8) << 8) +
               (( (a & 0xff) * (b & 0xff)) >> 8));
   }
   
   private void applyLighting( int color, int alpha )
   {
      // Alpha is a percentage and is turned into a light intensity from 0 to 1.
      float alphaValue = alpha / 100.0f;

      light.setColor(color);
      light.setIntensity(alphaValue);
      
      Game.lastStartXUsed = (multiplyColors(Game.startX, color));
      Game.lastStartYUsed = (multiplyColors(Game.startY, color));
      
      Game.lastStartXUsed = (scaleColor ( Game.lastStartXUsed, alpha));
      Game.lastStartYUsed = (scaleColor ( Game.lastStartYUsed, alpha));
   }

   /**
   * Starts a colored flash that rises to its peak and then falls back to zero.
   * @param color The color of the flash
   * @param alphaPeak The alpha value used at the flash peak
   * @param peak The peak strength of the flash (0 to 100)
   * @param rise The number of steps to reach the peak
   * @param fall The number of steps to fall back to zero
   **/
   public void setBounds(int color, int alphaPeak, int peak, int rise, int fall)
   {
      flashPeak = peak;
      flashBaseColor = color;
      flashAlpha = alphaPeak;      
      // Zero durations become 1 to avoid dividing by zero in updateFade, so even an all-zero flash
      // runs for 2 steps.
      flashRise = (rise==0) ? 1 : rise;
      flashFall = (fall==0) ? 1 : fall;
      flashTotal = flashRise + flashFall;
      flashStep = 0;
   }
   
   /**
   * Sets the alpha value for the world, given steps and target.
   */
   public void startAlphaFade(int targetValue, int steps)
   {
      alphaStep = 0;
      alphaSteps = steps;
      
      // With 0 steps the value is set at once and updateFade does not interpolate it.
      if ( alphaSteps == 0 )
         alphaCurrent = targetValue;
      else
      {
         alphaStart = alphaCurrent;
         alphaEnd = targetValue;
      }
   }
   
   /**
    * Sets which color the world will have, given steps and target.
    */
   public void setOffset(int targetColor, int steps)
   {
      fadeStep = 0;
      fadeSteps = steps;

      if ( fadeSteps == 0 )
         fadeColor = targetColor;
      else
      {
         fadeStartColor = fadeColor;
         fadeEndColor = targetColor;
      }
   }

   /**
    * Sets both the color and alpha value for the world, given steps and target.
    * Effectively just calls setOffset() and startAlphaFade()
    */
   public void startFade(int color, int targetValue, int steps)
   {
      setOffset(color, steps);
      startAlphaFade(targetValue, steps);
   }

   private void resetFade()
   {
      startFade( 0xffffff, 100, 0 ); // Default to white and full alpha
      setBounds( 0, 0, 0, 0, 0 ); // Default to no flash either
      updateFade(); // Applies the default lighting
   }

   /**
    * Returns the start layer color tinted by the current fade color
    */
   public int getCount()
   {
      return multiplyColors(Game.startLayer, fadeColor);
   }
   
   private void updateGround(GameCollectSequence gcs, float worldAngleDelta)
   {
      // First check if a new tile should be spawned/removed.
      groundScrollOffset += worldAngleDelta;

      // Only one tile is dropped per call; the remainder is kept so the scroll phase carries over
      // to the next tile.
      if (groundScrollOffset > laneSpacing )
      {
         groundScrollOffset %= laneSpacing;
         
         removeOldestGround();
         groundColumnTypes.removeElementAt(0);
      }
      
      // Keeps 6 upcoming columns: the 5 shown tiles plus one ahead.
      while (groundColumnTypes.size() < 5+1)
      {            
         int tileType = 0;
                        
         // The row index of the tile we are trying to add
         int gIndex = gcs.currentRow()-1 + groundColumnTypes.size();

         // Only rows from 3 on may get a special variant, and only while in range of the level
         if (gIndex >= 3 && (gcs.phase == 4 ? Hero.pending < Game.fight.goalDistance
                                            : gIndex <= gcs.queueSize() - 5))
         {
            int prevTileType = gcs.queuedTypeAt(gIndex);          

            if (prevTileType == -1)          
               prevTileType = 0;
               
            int lastCombineLane = groundMeshIndex[prevTileType].length-1;
                  
            // A special variant needs a tile type with more than one mesh and fewer than 2 special
            // tiles on screen. Variants are picked from 1 upward, so 0 stays the plain tile.
            if (groundMeshIndex[prevTileType].length > 1 && groundSpecialCount < 2 && Entity.chance(20))
            {
               tileType = Entity.randomInt(1, lastCombineLane);
            }
         }
         // Bit 0x1000000 is kept clear here; the loop below sets it once the tile's mesh is
         // spawned.
         groundColumnTypes.addElement(tileType&0xffffff);
         groundLastIndex = gIndex;
        }


      // Then, go through all columns and spawn the tiles that have not been spawned yet: the first five always,
      // the rest only if their mesh is flagged with 0x40.
      for (int g=0;g<groundColumnTypes.size();g++)
      {
         int colvals = (Integer)groundColumnTypes.elementAt(g);
         
         if ( ((colvals&0x1000000)!=0) == false ) // If the tile is not spawned yet
         {
            int groundLane;

            int currentRow = 1;
            
            // Converts column g to its queue row: the last column is groundLastIndex and each
            // earlier column is one row less.
            int previousGroundType = gcs.queuedTypeAt(groundLastIndex - groundColumnTypes.size() + g + 1);         
            if (previousGroundType == -1)          
               previousGroundType = 0;

            groundLane = colvals & 0xffffff;
               
            // The first five columns always spawn; the sixth only if its mesh is flagged 0x40.
            if (g < 5 || (((groundMeshFlags[groundMeshIndex[previousGroundType][groundLane]]&0x40)!=0)))
               currentRow = 5; 

            if ( currentRow == 5 )
            {
               // Inserted at index g so groundNodes stays in column order and removeOldestGround
               // always removes column 0.
               spawnGroundMesh( g, previousGroundType, groundLane );
               colvals = colvals | 0x1000000; // Flag showing its been initialized.
               groundColumnTypes.setElementAt(colvals,g);         
            }
         }
      }
      if (propGroup != null && gcs != null) {
         propSpeed = (-gcs.targetY * angleScale);
         // The extra speed is 1.2 times the target Y converted to an angle.
         propSpeed = propSpeed * 120 / 100;
         // Wrap the angle around to keep it between 0 and propPeriod
         propAngle = (propAngle + worldAngleDelta + propSpeed) % propPeriod;
         // % can return a negative value when the speed is negative, so the angle is moved back
         // into [0, propPeriod).
         if ( propAngle < 0 )
            propAngle += propPeriod;
      
         propTransform.setIdentity();
         propTransform.postRotate(propAngle, 1.0f, 0.0f, 0.0f);
      }
   }

   private void updatePickups(GameCollectSequence gcs)
   {
      Entity e;
      ItemPickup item;

      // Remove old (too far back) items
      while ( pickupHeadIndex >= 0 && pickupHeadIndex <= pickupTailIndex && !isInSpawnRange( gcs.itemAt( pickupHeadIndex ) ) )
         removeOldestPickup();
      
      // Add new (close) items, but don't add if there are too many currently, and only add if they are close enough
      for ( int i = pickupTailIndex + 1; i < gcs.itemCount() && pickupInstances.size() < 20; ++i )
      {
         item = gcs.itemAt( i );
         if ( isInSpawnRange( item ) )
            spawnPickup( item );
         else
            break;
      }
      
      // Hide or shift the pickup instances according to their item flags
      for ( int i = 0; i < pickupInstances.size(); ++i )
      {
         // pickupInstances[i] always matches item pickupHeadIndex + i, because items are added in
         // order at the tail and removed only at the head.
         e = gcs.itemAt( i + pickupHeadIndex );
         
         if ( e.hasFlag( 1024 ) )
            ((Node)pickupInstances.elementAt( i )).setRenderingEnable(false);
         else
         {
            if ( e.hasFlag( 2048 ) )
            {
               Transform t = new Transform();
               Node mesh = ((Node)pickupInstances.elementAt( i ));
               mesh.getTransform(t);
               t.postTranslate(0.6f,0,-1.0f);
               mesh.setTransform(t);
            }
         }
      }
   }

   private void updateProps(GameCollectSequence gcs)
   {      
      // Remove any props that are no longer in the lane
      while (activeProps.size() > 0 && isPropInLane() == false)
         removeOldestProp();     
              
      if (gcs.phase == 2 && activeProps.size() < 5)
      {
         int groundType;         
                  
         if (gcs.phase == 2)
         {
            // Props are skipped while currentRow + 4 is in the ten rows from queueSize - 4 on;
            // with a queue of 50 that covers rows 46 to 55.
            int currentRow = gcs.currentRow()+4;
            int lastRow = gcs.queueSize() - 3 - 1;

            // Don't spawn props near the end of the queue
            if (currentRow >= lastRow && currentRow < lastRow + 10)
               return;
         }
      
         // Props are chosen from the newest column's ground mesh and its spawn mask.
         int g = (Integer)groundColumnTypes.elementAt(groundColumnTypes.size()-1);
         int t = gcs.queuedTypeAt(groundLastIndex);

         groundType = t;
         
         if (groundType == -1)
            groundType = 0;

         int currLayout = groundMeshIndex[groundType][g&0xffffff];
         int allowedProps = groundMeshSpawn[currLayout];
         
         if (allowedProps != 0)
         {
            int maxTransformRoll = 100;       
            if (activeProps.size() > 0)
               maxTransformRoll= (int)(100 * (propDistance - laneSpawnThreshold) / (laneStep - laneSpawnThreshold));
         
            if (Entity.chance(maxTransformRoll))
            {
               int spawnSlot = pickWeightedProp(allowedProps);
               
               if (spawnSlot == -1)
                  return;
                  
               float sideAngleDelta = 0;

               // Never empty: pickWeightedProp only returns props whose mask shares a bit with
               // allowedProps, so pickRandomBit always has at least one bit to choose from.
               int spawnType = pickRandomBit(allowedProps & propTypeMask[spawnSlot]);

               // Bit 4 keeps the prop centred (delta 0); bit 32 places it at the full sideOffset
               // on a random side. spawnPropAt negates the delta before rotating.
               if (spawnType == 1)
                  sideAngleDelta = -sideStepWide;
               else if (spawnType == 2)
                  sideAngleDelta = -sideStep;
               else if (spawnType == 8)
                  sideAngleDelta = sideStep;
               else if (spawnType == 16)
                  sideAngleDelta = sideStepWide;
               else if (spawnType == 32)
                  sideAngleDelta = sideOffset * (Entity.randomBoolean() ? +1 : -1);
            
               spawnProp(spawnSlot, sideAngleDelta);
               
            }
         }
      }
   }
   
   private int pickRandomBit(int bitmask)
   {      
      int index = 0;
      int arr[] = new int[directionBits.length];      
      for (int i=0;i<directionBits.length;i++)
         if ((bitmask & directionBits[i]) != 0)               
            arr[index++] = directionBits[i];            
      // Requires at least one of the six directionBits to be set in bitmask; with none, index
      // stays 0 and nextInt(0) throws IllegalArgumentException.
      return arr[Entity.random.nextInt(index)];
   }
   
   private boolean isPropEligible( int propIndex, int laneBits )
   {
      // Props flagged with 4 may only have one active instance at a time
      if ( ( propFlags[propIndex] & 4 ) != 0 && propCounts[propIndex] > 0 )
         return false;

      return ( propTypeMask[propIndex] & laneBits ) != 0;
   }

   private int pickWeightedProp(int laneBits)
   {
      // Calculate the sum of weights
      int sum = 0;
      
      for ( int i = 0; i < propNodes.length; ++i )
         if ( isPropEligible( i, laneBits ) )
            sum += propWeights[i];
      
      // If sum is zero, no prop can be spawned
      if ( sum == 0 )
         return -1;
      
      // Pick a weighted prop
      int choice = Entity.randomInt( 0, sum - 1 );
      int accumulated = 0;
      // Decide which prop to spawn
      for ( int i = 0; i < propNodes.length; ++i )
      {
         if ( isPropEligible( i, laneBits ) )
         {
            accumulated += propWeights[i];
            
            if ( choice < accumulated )
               return i;
         }
      }
      
      return -1;
   }

   private boolean isInSpawnRange( ItemPickup e )
   {
      // Can't spawn too far back or too far forward
      int dist = (e.posY + (e.halfValue >> 1)) - playerDistance;
      
      if ( dist <= spawnMaxZ && dist >= spawnMinZ )
         return true;
      else
         return false;
   }

   private boolean isPropInLane()
   {
      // Check if the oldest prop is located within the lane angles
      float a = ((Float)activePropAngles.elementAt(0)).floatValue();
      // Java's % keeps the sign of the dividend, so d lies in (-360, 360); a value just below a
      // full turn is moved down a turn, e.g. with laneMinAngle -78 a d of 300 becomes -60 and
      // counts as inside the lane.
      float d = (worldAngle + a) % 360.0f;
      
      if ( d > 360.0f + laneMinAngle )
         d -= 360.0f;
      
      if ( d >= laneMinAngle && d < laneMaxAngle )
         return true;
      else
         return false;
   }

   private Node createPickupNode( ItemPickup item )
   {
      Node node;
      
      // Item types below pickupNodes.length (7) are pickups; higher types are obstacles, with type
      // 7 using obstacleNodes[0] and type 8 using obstacleNodes[1].
      if ( item.itemType < pickupNodes.length )
      {          
         int index = 0;
         
         // Type 2 has several variants chosen by the item value
         if(item.itemType==2)
            index=item.itemValue-1;
         node = (Node)((Object3D)pickupNodes[item.itemType][index]).duplicate();
      }
      else
      {
         int t = item.itemType - pickupNodes.length;
         int index = Entity.randomInt( 0, obstacleNodes[t].length - 1 );
         node = (Node)((Object3D)obstacleNodes[t][index]).duplicate();
      }
      
      return node;
   }

   private void spawnPickup( ItemPickup item )
   {
      Node node = createPickupNode( item );
      Transform t = new Transform();

      // worldAngle is subtracted because the pickup becomes a child of renderGroup, which is
      // rotated by worldAngle; the result is the item's distance ahead of the player turned into
      // an angle.
      float rot = ((-(item.posY + (item.halfValue >> 1) - playerDistance ) * angleScale) - worldAngle) % 360.0f;
      float pos = -(item.posX + (item.baseValue>>1)) * tiltScale;
      
      t.postRotate( rot, 1, 0, 0 );
      t.postRotate( pos, 0, 0, 1 );
      
      float add = item.counter2 * itemHeightScale ;
      if (node instanceof Sprite3D)
      {
         float size[] = new float[3];
         ((Transformable)node).getScale(size);
         // Node transforms in M3G are applied after the node's own scale, so the lift is divided
         // by the sprite's Y scale to get a world-space height of itemYOffset + 1 + add; a sprite
         // made with depth 1.5 gets the value divided by 1.5.
         t.postTranslate( 0, (itemYOffset + 1.0f + add ) / size[1], 0 );         
      }
      else if (node instanceof Sprite3D)
      {
         t.postTranslate( 0, itemYOffset + 1.0f + add , 0 );                  
      }
      else
      {
         t.postTranslate( 0, add, 0 );                           
      }
      
      ((Transformable)node).setTransform( t );
                                    
      pickupInstances.addElement( node );
      
      // Head and tail start at -1 for an empty list; the first spawn sets both to 0 and each later
      // spawn moves the tail on by one.
      if ( pickupHeadIndex < 0 )
         pickupHeadIndex = 0;
      if ( pickupTailIndex < 0 )
         pickupTailIndex = 0;
      else
         pickupTailIndex++;
      
      addRenderChild(node);
   }

   private void removeOldestPickup()
   {
      Node node = (Node)pickupInstances.elementAt( 0 );
      
      // Remove the oldest item
      pickupInstances.removeElementAt( 0 );
      pickupHeadIndex++;
      
      // Remove the node from the renderer
      renderGroup.removeChild( node );
   }

   private void spawnProp(int slot, float sideAngleDelta)
   {              
      // The render group is later rotated by worldAngle, so subtracting it here makes the prop
      // appear at laneMinAngle; isPropInLane adds worldAngle back to the stored angle to get its
      // current position.
      spawnPropAt(slot, (laneMinAngle - worldAngle) % 360.0f, sideAngleDelta);
   }

   private void spawnPropAt(int slot, float groundAngleDelta, float sideAngleDelta)
   {
      Node node = (Node)((Object3D)propNodes[slot]).duplicate();
      Transform t = new Transform();
      float rot = groundAngleDelta;
      
      // Scroll the prop around the world
      t.postRotate( rot, 1, 0, 0 );         
      t.postRotate( -sideAngleDelta, 0, 0, 1 );
      
      // Props flagged with 0x20 get a random rotation around the vertical axis
      if ((propFlags[slot]&0x20) != 0)
         t.postRotate( Entity.randomInt( -30, 30 ), 0, 1, 0 );      

      if (node instanceof Sprite3D)
      {
         float size[] = new float[3];
         ((Transformable)node).getScale(size);
         // Divided by the Y scale for the same reason as in spawnPickup: the sprite's own scale is
         // applied on top of this translation.
         t.postTranslate( 0, (itemYOffset) / size[1] , 0 );       
         
      }
                  
      ((Transformable)node).setTransform( t );
                  
      activeProps.addElement( node );
      activePropAngles.addElement( new Float( groundAngleDelta ) );
      activePropTypes.addElement( new Integer( slot ) );
      propCounts[slot]++;
      // Resetting the distance makes updateProps' spawn chance start from zero again for the next
      // prop.
      propDistance = 0.0f;
      
      addRenderChild(node);
   }

   private void removeOldestProp()
   {
      Node node = (Node)activeProps.elementAt( 0 );
      
      // Remove the oldest item
      activeProps.removeElementAt( 0 );
      activePropAngles.removeElementAt( 0 );
      renderGroup.removeChild( node );
      
      // Read before removal because the three prop vectors are parallel and must lose their first
      // entries together.
      int slot = ((Integer)activePropTypes.elementAt( 0 )).intValue();
      
      activePropTypes.removeElementAt( 0 );
      propCounts[slot]--;
   }

   private void spawnGroundMesh(int type, int level, int laneType) {
            
      int currLayout = groundMeshIndex[level][laneType];
      // Spawn ground mesh
      Node node = (Node)((Object3D)groundMeshes[currLayout]).duplicate();
      // Column g gets the angle of its slot, with worldAngle cancelled out by the group rotation.
      // Example with laneSpacing 19.5 (base -68.25), no scroll and 6 columns: g 0 gives -68.25 -
      // 19.5 + 97.5 = 9.75 and g 5 gives -87.75.
      float newAngle = groundBaseOffset - (1 * laneSpacing) + groundScrollOffset - worldAngle + laneSpacing * (groundColumnTypes.size() - type - 1);
      ((Transformable)node).postRotate( newAngle, 1, 0, 0 );
      
      if (type < groundNodes.size())
      {
         groundNodes.insertElementAt(node, type);
         groundNodeTypes.insertElementAt(new Integer(currLayout), type);
      }
      else
      {
         groundNodes.addElement( node );
         groundNodeTypes.addElement( new Integer(currLayout ));
      }
      addRenderChild(node);
    spawnGroundProps(level, newAngle);
    lastSpawnedType = currLayout;
       if (( groundMeshFlags[currLayout]  &  2) != 0)
       {
            groundSpecialCount++;
      }
   }
   
   private void showNewGroundMesh( int groundDimension, int newLevel )
   {       
         // Only 5 tiles fit on screen; update calls this only while fewer than 5 are shown.
         if ( groundNodes.size() == 5 )
           throw new RuntimeException( "WorldRenderer.showNewGroundMesh() Max number of meshes are already shown" );
            
         // Spawn ground mesh
       int currLayout = groundMeshIndex[groundDimension][newLevel];
         Node node = (Node)((Object3D)groundMeshes[currLayout]).duplicate();
         // Gives the same slot angles as spawnGroundMesh: with laneSpacing 19.5 and no scroll, the
         // first tile shown gets -68.25 + 78 = 9.75 and the fifth gets -68.25.
         float newAngle = groundBaseOffset + groundScrollOffset - worldAngle + laneSpacing * ( 5 - groundNodes.size() - 1 );
         ((Transformable)node).postRotate( newAngle, 1, 0, 0 );

         groundNodes.addElement( node );
         groundNodeTypes.addElement( new Integer(currLayout ));
         addRenderChild(node);
         
         spawnGroundProps(groundDimension, newAngle);
         
         lastSpawnedType = currLayout;
      
        if (( groundMeshFlags[currLayout]  &  2) != 0)
         {
               groundSpecialCount++;
         }
      }

   private void spawnGroundProps(int groundDimension, float newAngle)
   {
      if ((propNodes == null) || (propNodes.length == 0))
         return;

     // Spawn additional props along with the ground during phase 4
     if (Game.fight.phase == 4)
     {
         // In phase 4, tile type 0 scatters Entity.randomInt(0, 4) copies of prop 0 within half a
         // lane spacing of the tile, stopping when 5 props are active.
         if (groundDimension == 0 && ( propFlags[0]  &  0x100) != 0 )
         {
            int concurrentBirds = Entity.randomInt(0,4);

            for (int a = 0; a < concurrentBirds && activeProps.size() < 5; a++)
            {
               spawnPropAt(0, newAngle + (laneSpacing * Entity.random.nextFloat() - laneSpacing / 2.0f), sideOffset * Entity.random.nextFloat() * (Entity.randomBoolean() ? -1 : 1));
              }
         }
         else
         {
            if (Game.fight.flags2[groundDimension] != null)
            {
               // Splits the width 2 * sideOffset into three equal positions. With sideOffset 10,
               // tickStep is 6.67 and b = 0, 1, 2 gives -6.67, 0 and 6.67.
               float tickStep = sideOffset * 2.0f / 3.0f;

               for ( int b = 0; b < Game.fight.flags2[groundDimension].length && activeProps.size() < 5; b++ )
               {
                  if ( ( Game.fight.flags2[groundDimension][b] & 0x200 ) != 0 )
                  {                      
                     float ypos = -sideOffset + tickStep / 2 + b * tickStep;
                     
                     int timeWhenReachingCornerPoint= 7509;
                     
                     if ( ( Game.fight.flags2[groundDimension][b] & 0x20 ) != 0 )
                        timeWhenReachingCornerPoint -= 6007; 
                     
                     else if ( ( Game.fight.flags2[groundDimension][b] & 0x40 ) != 0 )
                        timeWhenReachingCornerPoint -= 3337; 
                     
                     // 7509 is exactly half of 15018, so the default lead is half a lane spacing
                     // (9.75 degrees when laneSpacing is 19.5); flag 0x20 leaves 1502 (about 1.95
                     // degrees) and 0x40 leaves 4172 (about 5.42 degrees).
                     spawnPropAt(0, newAngle + timeWhenReachingCornerPoint * angleScale, ypos ); 
                  }
               }
            }
         }
      }
   }

   private void removeOldestGround()
   {
      Node node = (Node)groundNodes.elementAt( 0 );
      int levelType = ((Integer)groundNodeTypes.elementAt( 0 )).intValue();
      
      // Remove the oldest item
      groundNodes.removeElementAt( 0 );
      groundNodeTypes.removeElementAt( 0 );
      renderGroup.removeChild( node );
   
      // Keeps groundSpecialCount equal to the number of shown tiles flagged 2, which caps special
      // tiles at 2 in updateGround.
      if (( groundMeshFlags[levelType]  &  2) != 0)
      {
            groundSpecialCount--;
      }
      
   }

   private void clearPickups()
   {
      if (pickupInstances == null)
         pickupInstances = new Vector();
      else
         while (pickupInstances.size() > 0)
            removeOldestPickup();
             
      pickupHeadIndex = -1;
      pickupTailIndex = -1;
   }
   
   private void clearProps()
   {
      // The vectors are created only on first use; later calls empty them through removeOldestProp
      // so propCounts return to zero.
      if (activeProps == null || activePropAngles == null)
      {
         activeProps = new Vector();
         activePropAngles = new Vector();
         activePropTypes = new Vector();
      }
      else
      {
         while (activeProps.size() > 0)
            removeOldestProp();
      }
      
      propDistance = 0.0f;
        lastSpawnedType = 0;
      
   }
   
   private void clearGround()
   {
      if (groundNodes == null || groundNodeTypes == null)
      {
         groundNodes = new Vector();
         groundNodeTypes = new Vector();
            groundColumnTypes = new Vector();
         
      }
      else
      {
         while (groundNodes.size() > 0)
            removeOldestGround();
                     
            while (groundColumnTypes.size() > 0)
               groundColumnTypes.removeElementAt(0);
      }
      
      groundSpecialCount = 0;
        groundLastIndex = 0;
   }
   
   /**
    * Once childAddCount passes 50, every child is moved into a new Group. Taking child 0 each time
    * keeps the children's order; paint reads the field each frame and so always uses the new
    * group.
    */
   private void addRenderChild(Node n)
   {  
      renderGroup.addChild(n);
      childAddCount++;
      if (childAddCount > 50)
      {
         Log.log("WorldRenderer3D.addRenderGroupChild() Rebuilding rendergroup...");

         childAddCount = 0;
         
         Group oldGroup = renderGroup;
         
         renderGroup = null;
         renderGroup = new Group();
         
         while (oldGroup.getChildCount() > 0)
         {
            Node noddy = oldGroup.getChild(0);
            oldGroup.removeChild(noddy);
            renderGroup.addChild(noddy);
         }
         
         oldGroup = null;
         
      } 
   }
   
   private void resetCamera()
   {
      setCameraPreset( 2 );
   }

  
   private void setCameraPreset( final int phase )
   {
      // Use the appropriate camera (main/alternative)
      if ( phase == 4 )
         setCameraParams( alternateCameraPreset, 0 );
      else
         setCameraParams( defaultCameraPreset, 0 );
      
      cameraRoll = 0.0f;
      updateCamera(true);
   }

   private void updateCamera(boolean force)
   {
      // Interpolate camera between two supplied preset settings
      if ( cameraTransitioning )
      {
         // transitionFrame starts at 1, so the first frame is already moving, and the last one
         // (progress 1.0) lands exactly on the target; 4 frames give 0.25, 0.5, 0.75 and 1.0.
         cameraParams = interpolateParams( cameraStartParams, cameraTargetParams, (float)transitionFrame / transitionFrames );
         transitionFrame++;
         if ( transitionFrame > transitionFrames )
            cameraTransitioning = false;
         force = true;
      }
         
      // If forced or a transition occurred, set the values
      if ( force )
      {
         cameraTransform.setIdentity();
         // Rolling also shifts the camera sideways by roll / 6; a targetX of 300 gives a 2 degree
         // roll and a 0.33 shift.
         cameraTransform.postTranslate( cameraParams[0] + cameraOffsetX - (cameraRoll) / 6.0f, cameraParams[1] + cameraOffsetY, cameraParams[2] );
         cameraTransform.postRotate( cameraParams[3], 1, 0, 0 );
         
         if ( cameraRoll != 0.0f )
            cameraTransform.postRotate( cameraRoll, 0, 0, 1 );
         // Near plane 0.1, far plane 150; anything farther than that is clipped.
         camera.setPerspective( cameraParams[4], aspectRatio, 0.1f, 150.0f );
         graphics3D.setCamera( camera, cameraTransform );
      }
   }
   
   private void setCameraOffset(int x, int y)
   {
      // Convert to a float
      float fx = fixedToFloat(x);
      float fy = fixedToFloat(y);
      
      // Only update when changed
      if ( fx != cameraOffsetX || fy != cameraOffsetY )
      {
         cameraOffsetX = fx;
         cameraOffsetY = fy;

         updateCamera(true);
      }
   }
   
   private void setCameraParams(float[] cameraSettings, int transitionSteps)
   {
      if ( transitionSteps <= 0 )
      {
         // Copied into the current array, which interpolateParams may already have replaced with a
         // new one.
         for ( int i = 0; i < cameraParams.length; ++i )
            cameraParams[i] = cameraSettings[i];
         updateCamera(true);
      }
      else
      {
         // Transition to the supplied settings
         for ( int i = 0; i < cameraParams.length; ++i )
         {
            cameraStartParams[i] = cameraParams[i];
            cameraTargetParams[i] = cameraSettings[i];
         }
         cameraTransitioning = true;
         transitionFrames = transitionSteps;
         transitionFrame = 1;
      }
   }

   public void stop()
   {
      clearPickups();
      resetCamera();
   }

   public void attach(GameCollectSequence gcs)
   {
          // Player position needs to be initialized before ground
          playerDistance = gcs.player.position;
      // The world angle and ground scroll are kept only when attaching in phase 2 with state 6.
      if (gcs.phase!=2 || gcs.state!=6)
      {
         worldAngle = 0.0f;
         renderTransform.setIdentity();
         groundScrollOffset = 0.0f;
      }
      
      setCameraPreset( gcs.phase );
      
      clearPickups();
      clearGround();
       updateGround(gcs, 0);
   }

   public void setColor(int type, int variant, int numSteps)
   {
      // The level is reloaded only when the type or variant changes.
      if (type != loadedType  || variant != loadedVariant)
      drawPart(type,variant,numSteps);
   }
   
   public void drawPart(int type, int variant, int numSteps)
   {
      // Progress is split into sixths: 2 for the package, 2 for the meshes, 1 for props when
      // variant is 4 and 1 for level params. The rounding remainder is advanced at the end, e.g.
      // 63 steps give a partition of 10 and leave 3 (or 13 without props).
      int progressPartition = numSteps / 6;
      // Make sure that only the set type we want is loaded
      clearPickups();
      clearProps();
      clearGround();
      
      // Cleared so that only an overlay mesh (layout kind 5) found in this level's world turns the
      // overlay on below.
      overlayNode = null;

      propGroup = null;
            
      // Clearing has to come first so the nodes of the old level leave renderGroup before the mesh
      // arrays they index are replaced.
      Storage texStorage = Storage.loadPackage(Game.getWorldSpritePath(type, variant), null, false, progressPartition * 2);
      
      numSteps-=progressPartition*2;
      // Must run before loadMeshes: createPropGroup reads laneSpacing when a layout entry of kind
      // 6 is found.
      setSceneScales(type, variant);
      
      loadMeshes( texStorage, type, variant,progressPartition*2);
      numSteps-=progressPartition*2;

      // Runs after loadMeshes so the single sprite prop replaces the prop arrays built from the
      // level's meshes.
      if (variant == 4)
      {
         loadProps( type, progressPartition );
         numSteps-=progressPartition;
      }

      Game.loadLevelParams(texStorage, type, variant, progressPartition);
      numSteps-=progressPartition;
      
      Image ii = null;
      
      {
         int w = 1, h = 100;

         // Build a vertical gradient background image
         ii = Image.createImage(w, h);
         Graphics g = ii.getGraphics();
         int finalColor = 0;
         
         for ( int i = 0; i < h; i++ )
         {
            // The fraction runs from 0 on the top row to 252 on row 99.
            int a = ( i * 255 ) / h;
            finalColor = lerpColor ( Game.startX, Game.startY, a);
            g.setColor (finalColor );
            g.fillRect ( 0, i, w, 1 );                     
         }

         setBackgroundImage(ii, true);// Don't crop it
      }      

      if (overlayNode != null)
      {
         int j = (type-1)+(variant == 4 ? 3 : 0);
         
         setOverlay(overlayNode,1);
                                  
      }
            
      resetFade();
      
      // Set only after a successful load; setColor compares against these to skip reloading the
      // same level.
      loadedType = type;
      loadedVariant = variant;
     
      GameScreen.advanceProgress(numSteps);
   }
   
   public int getFrame()
   {
      return loadedType;
   }
   
   public int getHealth()
   {
      return loadedVariant;
   }
   
   
   private void loadProps(int type, int progressPartition)
   {
     int usedId = 0;
     
      propNodes = new Node[1];
   
       propFlags = new int[propNodes.length];
      propTypeMask = new int[propNodes.length];
      propWeights = new int[propNodes.length];
      propCounts = new int[propNodes.length];
      if (type == 3)
      {
         usedId = 12;
         // 256 is the 0x100 flag that spawnGroundProps checks before scattering copies of prop 0
         // during phase 4.
         propFlags[0] = 256;
      }
      else
      {
         usedId = 11;
         propFlags[0] = 0;
      }
      
      Image image = Storage.loadPackage( "/3d_sprites", new short[] { (short)usedId }, false, progressPartition ).getImage( usedId  );
      propNodes[0] = createSpriteNode( image, 2.0f, true, true, progressPartition );
   
     
      // A mask of 0 makes this prop fail isPropEligible, so updateProps never picks it; it is only
      // placed directly by spawnGroundProps.
      propTypeMask[0] = 0;
      propWeights[0] = 1;
   }

   public void setMode(int mode) { }
   
   public int getValue(int dummy)
   {
      Log.log( "WorldRenderer3D.ensureItemsAreLoaded()" );   
               
      // Load the item pickups if not loaded yet
      if (pickupNodes == null)
      {
         // Returns the partition it was given when it loads the pickups and 0 when they are
         // already loaded.
         loadPickups( dummy );
         return dummy;
      }

      return 0;
   }

   private void loadPickups( int progressPartition )
   {
      Log.log( "WorldRenderer3D.loadItemPickups()" );
      
      int ppbark = (int)(progressPartition/2);
      Storage storage = Storage.loadPackage( "/3d_sprites", null, false, ppbark );
      progressPartition-=ppbark;      
      
      pickupNodes = new Node[7][];
      // 11 sprites are built: 6 single pickups and 5 type-2 variants. With 100 steps, 50 go to the
      // package, 11 * 4 = 44 to the sprites and the remaining 6 are advanced at the end.
      int ppi = ppbark / 11;       
      
      for ( int i = 0; i < pickupSlots.length; i += 2 )
      {
         int t = pickupSlots[i];
         int j = pickupSlots[i + 1];
         
         if(t == 2)
         {
            pickupNodes[t] = new Node[5];
            for(int c = 0; c<pickupNodes[t].length;c++)
            {
               // Type 2 variants come from images 0 to 4, not from the index paired with it in
               // pickupSlots.
               Image image = storage.getImage( 0 + c );   
               pickupNodes[t][c] = createSpriteNode( image, 1.5f, true, true, ppi);
               progressPartition-=ppi;      
            }            
         }
         else
         {
            Image image = storage.getImage( j );
            pickupNodes[t] = new Node[] { createSpriteNode( image, 1.5f, true, true, ppi ) };
            progressPartition-=ppi;
         }
         
      }      
      GameScreen.advanceProgress( progressPartition );
   }
   
   private static int scaleColor( int color, int intensity )
   {
      if ( intensity == 100 )        
         return color;
      else if ( intensity <= 0 )
         return 0;
            
      // Intensity is a percentage; 50 turns 0xff into 127, and the clamp caps intensities above
      // 100, e.g. 200 on 0x90 gives 255.
      return ( clamp( ((color >> 16) & 0xff) * intensity / 100, 0, 255 ) << 16 )  +
             ( clamp( ((color >> 8) & 0xff) * intensity / 100, 0, 255 ) << 8 ) +
             ( clamp( (color & 0xff) * intensity / 100, 0, 255 ) );
   }

   private static Node createSpriteNode( Image image, float depth, boolean usePerspective, boolean alignCamera, int progressPartition )
   {
      Image2D image2D = new Image2D( Image2D.RGBA, image );
      Appearance a = new Appearance();
      
      if ( usePerspective )
      {
         CompositingMode cm = new CompositingMode();
         cm.setBlending( CompositingMode.REPLACE );
         // A threshold of 1.0 draws only fully opaque texels, and layer 2 draws the sprites after
         // default-layer meshes.
         cm.setAlphaThreshold( 1.0f );

         a.setLayer( 2 );
         a.setCompositingMode( cm );
      }
      
      Sprite3D sprite = new Sprite3D( alignCamera, image2D, a );
      ((Transformable)sprite).scale(depth,depth,depth);
                        
      addSpriteAnimation( sprite, false, true );
      
      GameScreen.advanceProgress( progressPartition );

      return sprite;
   }
   
   private static void addSpriteAnimation( Sprite3D sprite, boolean flipped, boolean looping )
   {
      Image2D image = (Image2D)sprite.getImage();
      // The image holds square frames side by side
      int count = image.getWidth() / image.getHeight();
      int steps = 1;
      
      if ( count > 1 )
      {
         int h = image.getHeight();
                  
         // Create a keyframe sequence for animation of the sprite crop
         KeyframeSequence keyframeSequence = new KeyframeSequence( count, 4, KeyframeSequence.STEP );
         keyframeSequence.setRepeatMode( looping ? KeyframeSequence.LOOP : KeyframeSequence.CONSTANT );
         keyframeSequence.setDuration (count * steps);
         for ( int i = 0; i < count; ++i )
         {
            float[] vector = new float[] { i * h, 0.0f, h, h };
            
            if ( flipped )
               vector[2] = -vector[2];
            keyframeSequence.setKeyframe( i, i * steps, vector );
         }            
         
         // Create new animation controller for animating the sprite image
         AnimationController controller = new AnimationController();
         AnimationTrack animationTrack = new AnimationTrack( keyframeSequence, AnimationTrack.CROP );
         animationTrack.setController( controller );
         
         // Remove any previous animations first
         while ( sprite.getAnimationTrackCount() > 0 )
            sprite.removeAnimationTrack( sprite.getAnimationTrack(0) );
         
         // Add the animation to the sprite
         sprite.addAnimationTrack( animationTrack );
      }
   }
   
   private static World loadWorld( byte[] buffer, int progressCount)
   {
      try
      {
      
      Object3D[] objects;
      World world;
      
      objects = Loader.load( buffer, 0 );
      
      if ( objects == null )
         throw new IOException( "WorldRender.loadM3GWorld() No objects found in file" );
      
      // Get the World object
      world = null;
      for ( int j = 0; j < objects.length; ++j )
      {
         if ( objects[j] instanceof World )
         {
            world = (World)objects[j];
            
            
            break;
         }
      }
      
      if ( world == null )
         throw new IOException( "WorldRender.loadM3GWorld() No world found in file" );
      
      objects = null;
      
      GameScreen.advanceProgress( progressCount );

      return world;
      }
      catch ( Throwable ex )
      {
         // The original exception is rethrown unchanged; the outer throw only tells the compiler
         // this line never returns.
         throw WorldRenderer3D.<RuntimeException>rethrow( ex );
      }
      
   }

   // Rethrows the original exception unchanged without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
   {
      // The cast is unchecked because of erasure, so checked exceptions such as IOException pass
      // through without being declared.
      throw (T) thrown;
   }

   private static float fixedToFloat(int fixed)
   {
      final int TOTAL_BITS = 8;
      return fixed / (float)(1 << TOTAL_BITS);
   }

   private float[] interpolateParams(float[] startParams, float[] targetParams, float progress)
   {
      // Create the new array and interpolate values
      float [] resultParams = new float[startParams.length];
      for (int i = 0; i < startParams.length; ++i)
      {
         if (i < targetParams.length)
            resultParams[i] = startParams[i] * (1.0f - progress) + targetParams[i] * progress;
         else
            resultParams[i] = startParams[i];
      }
      return resultParams;
   }

   public void hide()
   {
      // The offsets are read as 8.8 fixed point and only update the camera when they change.
      setCameraOffset(GameScreen.viewCenterX / 19, (-GameScreen.viewCenterY) / 30);
   }
   
   private static int[] findMeshLayout( int type, int diff, int id )
   {
      // Types 1 to 3 use rows 0 to 2 and the same types with variant 4 use rows 3 to 5, e.g. type
      // 2 variant 4 maps to row 4.
      int j = (type-1)+(diff == 4 ? 3 : 0);
      int[][] layTab;
      
      
      layTab = layoutTableA[j];

      for ( int i = 0; i < layTab.length; ++i )
      {
         // The first row with a matching user ID wins.
         if ( layTab[i][0] == id )
            return layTab[i];
      }

      return null;
   }

   private void loadMeshes(Storage texStorage, int type, int variant, int progressCount)
   {
      Object3D t = loadWorld( (byte[])texStorage.getObject( 0 ), progressCount );
      texStorage = null;
      
      Vector groundMeshes = new Vector();
      Vector groundProps = new Vector();
      Vector groundObstacles = new Vector();
      Vector groundJumpObstacles = new Vector();
      int[] lc = new int[Game.fight.laneCount(type, variant)];
      
      // Only user IDs 0 to 299 are searched.
      for (int a = 0; a < 300; a++)
      {
         Object3D object = t.find( a );
         Node mms = null;
         
         if ( object != null && ( object instanceof Node ) )
         {
            mms = (Node)object;            
         }
         // Check for the mesh with the given id (and that a mesh was found)
         if ( mms != null && mms instanceof Mesh )
         {
            // Look up the mesh layout
            int[] mi = findMeshLayout( type, variant, mms.getUserID() );
            
            if (mi != null)//if found in the layout table
            {
               int mt = mi[1];
               
               if (mt == 1 && mi != null)//ground mesh
               {
                  int col = mi[4];
               
                  // Ground meshes whose tile type is outside the level's lane count are dropped,
                  // so every tile type indexed in the loop below is in range.
                  if (col >= 0 && col < lc.length)
                  {
                     groundMeshes.addElement( mms );
                     lc[col]++;
                  }
               }
            
               else if (mt == 2 && mi != null)//prop
               {            
                  groundProps.addElement( mms );
               }
            
               else if (mt == 3)//obstacles
               {                  
                  groundObstacles.addElement( mms );                  
               }
            
               else if (mt == 4)//second obstacle kind
               {
                  groundJumpObstacles.addElement( mms );
               }
            
               else if (mt == 5)//overlay
               {
                  overlayNode = (Node)mms;
                  
                  if (mi != null)
                  {
                     float[] alphas;
                     // Take the alpha value from the mesh layout if it has one
                     if (mi != null && mi.length > 2)
                        alphas = new float[] { mi[2] / 100.0f };

                     // Default alpha value
                     else
                        alphas = new float[] { 0.3f };
                  
                     CompositingMode alphaMode;
                     // The compositing mode is duplicated so the ALPHA_ADD blending only affects
                     // this appearance and not other appearances sharing the original object.
                     alphaMode = (CompositingMode)((Object3D)(((Mesh)overlayNode).getAppearance(0).getCompositingMode())).duplicate();
                     alphaMode.setBlending(CompositingMode.ALPHA_ADD);
                     overlayNode.setAlphaFactor(alphas[0]);                  
                     ((Mesh)overlayNode).getAppearance(0).setCompositingMode(alphaMode);
                  }                                                      
               }
               // Create the repeating prop group
               else if (mt == 6)
               {
                  createPropGroup((Mesh)mms);
               }
            
            }
         }
      }

      this.groundMeshes = new Mesh[groundMeshes.size()];
      this.groundMeshFlags = new int[groundMeshes.size()];
      this.groundMeshSpawn = new int[groundMeshes.size()];
      this.groundMeshIndex = new int[lc.length][];
      for (int a = 0; a < lc.length; a++)
      {
         if (lc[a] > 0)
            this.groundMeshIndex[a] = new int[lc[a]];
         
         else
         {
            // Tile type 0 is required because it is the fallback for every row whose queued type
            // is -1.
            if (a <= 0)// Tile type 0 must have a ground mesh
               throw new RuntimeException("WR3D: No mesh for type " + a);                    
            else
            {
               Log.log( "WorldRenderer.loadM3G() !WARNING! No ground meshes found for tiletype " + a + " defaulting to first mesh for tiletype 0, but this might have side-effects!" );
               // The new entry holds 0, meaning this.groundMeshes[0].
               this.groundMeshIndex[a] = new int[1];
            }
         }
      }
      
      int[] lai = new int[lc.length];
      
      for (int a = 0; a < groundMeshes.size(); a++)
      {
         Mesh n = (Mesh)groundMeshes.elementAt(a);
         int[] mi = findMeshLayout( type, variant, n.getUserID() ); 
         this.groundMeshes[a] = n;                 
         // Ground layout rows are { userID, kind, flags, spawn mask, tile type }; prop rows use
         // columns 2 to 4 as flags, position mask and weight.
         this.groundMeshFlags[a] = mi[2];
         this.groundMeshSpawn[a] = mi[3];
         
         int type2 = mi[4];
         int index2 = lai[type2];
         this.groundMeshIndex[type2][index2] = a;
         lai[type2]++;
      }
      
      
      // The first tile-type-0 mesh flagged 0x80 is swapped to index 0, since lane 0 of type 0 is
      // the default used for plain tiles and by showNewGroundMesh(0, 0).
      if ( this.groundMeshIndex[0].length > 1 )
      {
         // Move the first mesh flagged with 0x80 to the front of tile type 0
         for ( int a = 0; a < this.groundMeshIndex[0].length; a++ )
         {
            if ((this.groundMeshFlags[this.groundMeshIndex[0][a]] & 0x80 ) != 0 )
            {
               if (a > 0)
               {
                  int tmpSize = this.groundMeshIndex[0][0];
                  this.groundMeshIndex[0][0] = this.groundMeshIndex[0][a];
                  this.groundMeshIndex[0][a]= tmpSize;
               }
               break;
            }
         }
      }
      
      this.propNodes = new Node[groundProps.size()];
      this.propFlags = new int[groundProps.size()];
      this.propTypeMask = new int[groundProps.size()];
      this.propWeights = new int[groundProps.size()];
      this.propCounts = new int[groundProps.size()];
      
      for (int b = 0; b < groundProps.size(); b++)
      {
         Mesh pn = (Mesh)groundProps.elementAt(b);
         
         int[] mi = findMeshLayout( type, variant, pn.getUserID() );
         
         this.propNodes[b] = pn;
         this.propFlags[b] = mi[2];
         this.propTypeMask[b] = mi[3];
         this.propWeights[b] = mi[4];
      }  
      
      this.obstacleNodes = new Node[2][];
      this.obstacleNodes[0] = new Node[groundObstacles.size()];      
      for (int b = 0; b < groundObstacles.size(); b++)
         this.obstacleNodes[0][b]=((Mesh)groundObstacles.elementAt(b));
      
      this.obstacleNodes[1] = new Node[groundJumpObstacles.size()];      
      for (int b = 0; b < groundJumpObstacles.size(); b++)
         this.obstacleNodes[1][b]=((Mesh)groundJumpObstacles.elementAt(b));      
            
      GameScreen.advanceProgress( progressCount );
   }
   
   private void setSceneScales( int type, int variant)
   {
      int j = (type-1) + (variant == 4 ? 3 : 0);
      
      // Empty rows fall back to the first row of their group: row 0 for normal variants and row 3
      // for variant 4.
      if (sceneScales[j] == null || sceneScales[j].length==0)
         j = (variant == 4 ? 3 : 0);
         
      laneSpacing = sceneScales[j][0];
      sideOffset = sceneScales[j][1];
      sideStep = sceneScales[j][2];
      sideStepWide = sceneScales[j][3];
      itemYOffset = sceneScales[j][4];

      // Make laneSpacing a tad smaller
      laneSpacing-=0.5f;
      
      // Converts a horizontal position to a sideways angle; with sideOffset 10 one unit is 20 /
      // 45056 degrees, so a position of 22528 turns by 10 degrees.
      tiltScale = 2.0f * sideOffset / 45056.0f;
      
      // Distance per degree of world rotation: with laneSpacing 19.5, travelling 15018 units
      // rotates the world by exactly one lane spacing.
      angleScale = laneSpacing / 15018.0f;
      
      itemHeightScale = tiltScale * 2.0f/5;//create floating item effect
      
      // With laneSpacing 19.5: -78 + 9.75 = -68.25.
      groundBaseOffset = -4.0f * laneSpacing;
      groundBaseOffset += laneSpacing / 2.0f;

      // The distance range relative to the player for which pickup items can be spawned
      spawnMaxZ = 80.0f / angleScale;
      spawnMinZ = -20.0f / angleScale;
      
      // With laneSpacing 19.5 the lane runs from -78 to 19.5, laneStep equals laneSpacing (19.5)
      // and the spawn threshold is 14.625.
      laneMinAngle = -4.0f * laneSpacing;
      laneMaxAngle = laneMinAngle + 5.0f * laneSpacing;
      laneStep = (laneMaxAngle - laneMinAngle) / 5.0f;
      laneSpawnThreshold = laneStep * 0.75f;
   }
   
   private void createPropGroup( Mesh mms )
   {
      if (propTransform ==null)
         propTransform = new Transform();
         
      propPeriod = laneSpacing;
      // The three copies sit at -2, -1 and 0 periods (with period 19.5: -39, -19.5 and 0), so
      // rotating the group by any propAngle in [0, propPeriod) shows the same repeating pattern
      // without a gap.
      propStartAngle = propPeriod - propPeriod * 3.0f;
      propAngle = 0.0f;
      propGroup = new Group();
      
      for ( int i = 0; i < 3; ++i )
      {
         mms = (Mesh)((Object3D)mms).duplicate();
         
         // propTransform is reused as a scratch value here; setTransform copies it into the node,
         // and updateGround later overwrites it with the group rotation.
         propTransform.setIdentity();
         propTransform.postRotate( propStartAngle + propPeriod * i, 1, 0, 0 );
         
         ((Transformable)mms).setTransform( propTransform );
         propGroup.addChild( mms );
      }
   }
   
   private void setBackgroundImage(Image img, boolean doCrop)
   {            
      background.setColorClearEnable(true);
      
      // Set the image for the background
      if (img == null)
      {
         Log.log( "WorldRenderer3D.set3DBackgroundImage() Image is null - defaulting to solid color." );
         // A fraction of 128 gives the color halfway between the two colors.
         background.setColor(lerpColor( Game.startX, Game.startY, 128));
         background.setImage(null);
      }
      else
      {
         Log.log( "WorldRenderer3D.set3DBackgroundImage() Using image for background - size: " + img.getWidth() + "x" + img.getHeight() );
         background.setColor(Game.startY); 
         Image2D image = new Image2D(Image2D.RGB, img);
         background.setImage(image);
         
         // Crop the image to the view height if requested
         if (!doCrop)
            background.setCrop(0, 0, img.getWidth(), viewHeight);
      }
   }
}
