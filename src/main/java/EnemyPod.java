/*
 * Runs one enemy hover pod on the track: it moves the pod forward and sideways each frame, reacts
 * to pickups, projectiles and other pods, and draws its sprite with explosion overlays.
 * loadSprites must run before any pod is spawned, since spawn takes a six-frame sprite row by
 * variant from the shared static arrays. update reads Stage actors and road deltas and changes the
 * inherited position and hit fields. It then calls the base update before picking the size frame
 * that draw uses. A pod that runs out of hitPoints plays five explosion cycles and is then
 * restored to full hitPoints.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class EnemyPod extends GameObject
{
	/**
	 * Set when a centred pod starts a sideways wander; cleared once hitCount passes ±15 or the pod
	 * enters an edge band.
	 */
	private boolean drifting = false;
	
	
	static Random random = new Random();
	
	/**
	 * Rows by variant. Column 0 is the base forward speed, and column 1 is a percent scale on
	 * lateral steps. Column 2 is the starting hitPoints, which hits reduce; below 1 the pod starts
	 * dying.
	 */
	public static final int[][] vehicleStats = { { 7169, 80, 100 },  { 7178, 70,  85 },  { 7173, 100, 70 } };
	
	/**
	 * Six size frames per variant, loaded once by loadSprites; frames points at the row for this
	 * pod's variant.
	 */
	public static FontRenderer[][] podSprites = new FontRenderer[3][6];
	public FontRenderer[] frames;
	public static FontRenderer[] explosionSprites = new FontRenderer[6];
	
	
	
	/**
	 * Compared with PodPlayer.lapCount in draw; while it is above that count, the pod is drawn
	 * even outside the scan window.
	 */
	public int wrapX = 0;
	/**
	 * Selects the vehicleStats row that update uses for movement, separately from podVariant,
	 * which spawn sets for sprites and hitPoints.
	 */
	public int podType = 0;
	/**
	 * Frames left of the 2048 thrust bonus granted by a variant 3 pickup.
	 */
	public int cooldown = 0;
	/**
	 * Counts spawns across all pods so that variants rotate 0, 1, 2, 0 and so on.
	 */
	public static short podCount = 0;
	
	/**
	 * spin accumulates road X deltas and scrollPos accumulates road Y deltas; each is passed back
	 * to Stage as the running position for the next query.
	 */
	int spin = 0;
	int scrollPos = 0;
	/**
	 * velocity acts as a drag subtracted from the base speed, and kick is a decaying forward or
	 * backward push from hits.
	 */
	int velocity = 0;
	int acceleration = 150;
	int thrust = 0;
	int scrollStep = 0;
	int kick = 0;
	boolean shielded = false;
	int podVariant = 0;
	/**
	 * Random per-pod offset, a multiple of 1024 from -45056 to 45056, that shifts the edge bands
	 * and the drift period.
	 */
	int jitter = 0;
	
	
	public boolean dying = false;
	public boolean exploding = false;
	public static int explosionFrames = 0;
	/**
	 * Four explosion phases drawn while dying; the first also drives the single exploding overlay.
	 */
	private int[] explosionPhase = new int[] { 0, 1, 2, 1 };
	private int explosionTicks = 0;
	
	
	/**
	 * Records the step that update last reached, written at each stage.
	 */
	static int updateStage = 0;
	
	
	public static final void loadSprites() 
	{
		try
		{
			// A filled first slot marks the sprites as loaded, so later calls do nothing.
			if( podSprites[0][0] == null )
			{
				System.out.println("/Explosions.pak");
				// Each pak is loaded, its sprites 1 to 6 are wrapped, and it is released before
				// the next load; progressDone advances once per pak, four times in all.
				Stage.pakLoader.load("/Explosions.pak", true);
				
				explosionSprites[0] = new FontRenderer( Stage.pakLoader.getSprite(1) );
				explosionSprites[1] = new FontRenderer( Stage.pakLoader.getSprite(2) );
				explosionSprites[2] = new FontRenderer( Stage.pakLoader.getSprite(3) );
				explosionSprites[3] = new FontRenderer( Stage.pakLoader.getSprite(4) );
				explosionSprites[4] = new FontRenderer( Stage.pakLoader.getSprite(5) );
				explosionSprites[5] = new FontRenderer( Stage.pakLoader.getSprite(6) );
				
				Stage.pakLoader.release();
				// explosionFrames bounds the explosion phase counters in update and draw.
				explosionFrames = explosionSprites[0].getSize();
				
				GameView.progressDone++;
				
				System.out.println("/pod1.pak");
				Stage.pakLoader.load("/pod1.pak", true);
				
				podSprites[0][0] = new FontRenderer( Stage.pakLoader.getSprite(1) );
				podSprites[0][1] = new FontRenderer( Stage.pakLoader.getSprite(2) );
				podSprites[0][2] = new FontRenderer( Stage.pakLoader.getSprite(3) );
				podSprites[0][3] = new FontRenderer( Stage.pakLoader.getSprite(4) );
				podSprites[0][4] = new FontRenderer( Stage.pakLoader.getSprite(5) );
				podSprites[0][5] = new FontRenderer( Stage.pakLoader.getSprite(6) );
				
				Stage.pakLoader.release();
				
				GameView.progressDone++;
				

				System.out.println("/pod2.pak");
				Stage.pakLoader.load("/pod2.pak", true);
				
				podSprites[1][0] = new FontRenderer( Stage.pakLoader.getSprite(1) );
				podSprites[1][1] = new FontRenderer( Stage.pakLoader.getSprite(2) );
				podSprites[1][2] = new FontRenderer( Stage.pakLoader.getSprite(3) );
				podSprites[1][3] = new FontRenderer( Stage.pakLoader.getSprite(4) );
				podSprites[1][4] = new FontRenderer( Stage.pakLoader.getSprite(5) );
				podSprites[1][5] = new FontRenderer( Stage.pakLoader.getSprite(6) );
				
				Stage.pakLoader.release();
				
				GameView.progressDone++;
				

				System.out.println("/pod3.pak");
				Stage.pakLoader.load("/pod3.pak", true);
				
				
				podSprites[2][0] = new FontRenderer( Stage.pakLoader.getSprite(1) );
				podSprites[2][1] = new FontRenderer( Stage.pakLoader.getSprite(2) );				
				podSprites[2][2] = new FontRenderer( Stage.pakLoader.getSprite(3) );
				podSprites[2][3] = new FontRenderer( Stage.pakLoader.getSprite(4) );
				podSprites[2][4] = new FontRenderer( Stage.pakLoader.getSprite(5) );
				podSprites[2][5] = new FontRenderer( Stage.pakLoader.getSprite(6) );
				
				Stage.pakLoader.release();
				
				GameView.progressDone++;
			}
		}
		catch( IOException e )
		{
			System.out.println("Der er sket et fuckup i EnemyPod:initialize");
			e.printStackTrace();
		}

	}
	
	
	
	
	public EnemyPod()
	{
		kind = 50;
		wrapX = 0;
		
		// nextInt can be negative, so the remainder runs from -44 to 44; a remainder of 20 gives
		// 20480.
		jitter = (random.nextInt()%45)<<10;
	}
	
	
	public final void spawn( int x, int y, int z )
	{
		super.spawn( x, y, z );
		
		// The shared counter makes every third spawn the same variant: counts 0, 3 and 6 give
		// variant 0.
		podVariant = ((int)(podCount%3));
		frames = podSprites[ podVariant ];
		hitPoints = vehicleStats[podVariant][2];
		podCount++;
	}
	
	
	public final void checkPodCollisions()
	{				
		// Tests every actor against this pod. Only kinds 0 and 50 react, and a kind 0 actor inside
		// the window is removed whatever its variant.
		for( int i = 0; i < Stage.actors.length; ++i ) 
		{
			if( Stage.actors[i] != null )
				switch( Stage.actors[i].kind )
				{
					
				case 0:
					
					// The actor must lie within ±0x2000 laterally and between 0x3C00 behind and
					// 0x5000 ahead of the pod.
					if( (baseY <= Stage.actors[i].baseY + 0x2000) && (baseY >= Stage.actors[i].baseY - 0x2000) )
					{
						if( ((worldX + 0x5000) > Stage.actors[i].worldX) && 
								((worldX - 0x3C00) < Stage.actors[i].worldX) )
						{
							switch( Stage.actors[i].variant )
							{
							case 1:
								

								Stage.extraSpawns--;
								Stage.playEffect( 1, worldX );
								break; 

							case 2:	
								
								Stage.extraSpawns--;
								Stage.dropMine( baseY, worldX, false );
								Stage.playEffect( 8, worldX );
								break;
								
							case 3:
								
								Stage.extraSpawns--;
								cooldown = 200;
								Stage.playEffect( 6, worldX );
								break;
								
							case 4:
								
								Stage.extraSpawns--;
								Stage.playEffect( 1, worldX );
								// The shield absorbs the next rocket or grenade, which then only
								// clears the shield.
								shielded = true;							
								break;
								
							case 5:
								
								Stage.extraSpawns--;
								Stage.fireRocket( baseY, worldX, false );
								Stage.playEffect( 5, worldX );
								break;
								
							case 10:
								
								System.out.println("pod blev ramt af rocket!!");

								Stage.playEffect( 9, worldX );
								if( shielded )
									shielded = false;
								else
								{
									if( Stage.actors[i].firedByPlayer )
										Stage.showOverlay(0);
									// A rocket pushes the pod back by 10240 and takes 50
									// hitPoints; a grenade does the same but takes 55.
									kick -= 10<<10;
									hitPoints -= 50;
									exploding = true;
								}
								break;
								
							case 11:

								System.out.println("pod blev ramt af granade!!");

								Stage.playEffect( 9, worldX );
								if( shielded )
									shielded = false;
								else
								{
									if( Stage.actors[i].firedByPlayer )
										Stage.showOverlay(0);
									kick -= 10<<10;
									hitPoints -= 55;
									exploding = true;
								}
								break;
								
							}
							Stage.removeActor(i);
						}
					}
					break;
					
				case 50:
					
					// Any pod at exactly the same worldX and baseY, this one included, is skipped.
					if( !(worldX == Stage.actors[i].worldX && baseY == Stage.actors[i].baseY) )
					{
						if( (baseY + 0x3400 >= Stage.actors[i].baseY) && (baseY - 0x3400 <= Stage.actors[i].baseY) )
						{
							if( ((worldX + 0x5000) > Stage.actors[i].worldX) && 
									((worldX - 0x3C00) < Stage.actors[i].worldX) )
							{
								Stage.playEffect( 7, worldX );
								
								// The two pods push apart sideways by 4 hitCount each, and both
								// lose hitPoints.
								if( baseY > Stage.actors[i].baseY )
								{
									hitCount += 4;
									Stage.actors[i].hitCount -= 4;
								}
								else
								{
									hitCount -= 4;
									Stage.actors[i].hitCount += 4;
								}
								// Either way this pod loses 12 and the other loses 10. A pod at or
								// ahead of the other gets a forward kick of 1024, and one behind
								// is pushed back by 3072.
								if( worldX >= Stage.actors[i].worldX )
								{	
									kick += 1024;
									hitPoints -= 12;
									Stage.actors[i].hitPoints -= 10;
								}
								else
								{
									kick -= 3072;
									hitPoints -= 12;
									Stage.actors[i].hitPoints -= 10;
								}
							}
						}
					}
				}
		}
	}
	
	
	
	public final void update()
	{
		
		// Starting to die cancels a pending single explosion so that the dying animation takes
		// over.
		if( hitPoints < 1 && !dying )
		{
			dying = true;
			exploding = false;
		}

		
		// A single explosion steps phase 0 until it reaches explosionFrames, then stops.
		if( exploding )
			if( explosionPhase[0] < explosionFrames )
				explosionPhase[0] += 1;
			else
			{
				exploding = false;
				explosionPhase[0] = 1;
			}
		
		if( dying )
		{
			// After five full explosion cycles the pod resets its phases and regains its column-2
			// hitPoints.
			if( explosionTicks > 4 )
			{
				dying = false;
				exploding = false;
				explosionTicks = 0;
				
				explosionPhase[0] = 1;
				explosionPhase[1] = 1;
				explosionPhase[2] = 2;
				explosionPhase[3] = 1;
				hitPoints = vehicleStats[podVariant][2];
			}
			else
				if( explosionPhase[0] < explosionFrames )
				{
					explosionPhase[0] += 1;
					explosionPhase[1] += 1;
					explosionPhase[2] += 1;
					explosionPhase[3] += 1;
					
					// The blast sound plays at phase 2 on odd cycles only, that is, cycles 1 and
					// 3.
					if( explosionPhase[0] == 2 && (explosionTicks % 2) == 1 )
						Stage.playEffect( 2, worldX );
				}
				else
				{
					explosionPhase[0] = 1;
					explosionPhase[1] = 1;
					explosionPhase[2] = 2;
					explosionPhase[3] = 1;
					explosionTicks++;
				}
		}
		
		
		
		updateStage = 1;
		// The road Y delta is taken before collisions and added to scrollPos after them.
		scrollStep = Stage.roadDeltaY( scrollPos, worldX );
		
		// Collisions are skipped only when the intro is running and the pod is also dying.
		if( !Stage.intro || !dying )
			checkPodCollisions();
		
		scrollPos = scrollPos + scrollStep;	
		
		
		updateStage = 2; 
		
		// Dying or exploding adds 450 drag per frame.
		if( dying || exploding )
			velocity += acceleration * 3;
		
		
		// During the intro, thrust without cooldown is kick - 1000, so the pod holds still unless
		// kicked forward by more than 1000. Outside the intro, on the road the drag falls by 150
		// per frame while it is positive, so it can end as low as -149.
		if( Stage.intro )
			velocity = vehicleStats[podType][0] + 1000;
		else
		{
			// Outside ±0x14000 laterally, the pod slows down and loses one hit point per frame.
			if( baseY < -0x14000 )
			{
				velocity += acceleration;
				hitPoints -=1;
			}
			else if(baseY > 0x14000)
			{
				velocity += acceleration;
				hitPoints -=1;
			}
			else
				if(velocity > 0)
					velocity -= acceleration;
		}
		
		
		
		updateStage = 3; 
		// With no drag and no kick, vehicleStats row 0 moves worldX by 7169 per frame.
		thrust = vehicleStats[podType][0] - velocity + kick;
		
		if( cooldown != 0 )
		{
			cooldown--;
			thrust = vehicleStats[podType][0] - velocity + 2048 + kick;
		}
		
		if(thrust > 0)
			worldX += thrust;
		else
		{
			// When thrust is not positive the pod does not move, and the drag is capped at 10000.
			if(velocity > 10000)
				velocity = 10000;
			worldX = worldX + 0;
		}
		
		updateStage = 4; 
		
		
		// The kick decays by a tenth per frame with truncation, so -10240 becomes -9216 and then
		// -8294, and small values reach 0.
		if(kick != 0)
			kick = kick*9/10;
		
		if( !dying && !exploding && !Stage.intro )
		{
			// hitCount works as a lateral speed. Near the left band, whose edge jitter shifts,
			// hitCount is pushed up to at most 8 and baseY moves by |hitCount * 256| scaled by
			// column 1; hitCount 4 at 80 percent moves 819.
			if( baseY < -0xA000+jitter )
			{
				hitCount = hitCount+1;
				if(hitCount < 0)
					hitCount++;
				if(hitCount > 8)
					hitCount = 8;
				baseY = baseY + (Math.abs((hitCount<<10)>>2)*vehicleStats[podType][1])/100;
				drifting = false;
			}
			else 
				if( baseY > 0xA000-jitter )
				{
					hitCount = hitCount-1;
					if(hitCount > 0)
						hitCount--;
					if(hitCount < -8)
						hitCount = -8;
					baseY -= (Math.abs((hitCount<<10)>>2)*vehicleStats[podType][1])/100;
					drifting = false;
				}
				else
				{
					// Between the bands, a nonzero hitCount moves baseY every second frame and
					// decays by one toward 0.
					if( hitCount < 0 )
					{
						if( Stage.frame_count % 2 == 0 )
						{
							baseY -= (Math.abs((hitCount<<10)>>2)*vehicleStats[podType][1])/100;
							hitCount++;
						}
					}
					else 
						if( hitCount > 0 )
						{
							if( Stage.frame_count % 2 == 0)
							{
								baseY += (Math.abs((hitCount<<10)>>2)*vehicleStats[podType][1])/100;
								hitCount--;
							}
						}
						else
						{
							// A centred pod starts drifting every (|jitter >> 9| + 10) frames;
							// jitter 20480 gives every 50th frame.
							if( Stage.frame_count%(Math.abs(jitter>>9)+10) == 0 )
								drifting = true;
						}

					if( drifting && !Stage.intro )
					{
						// Drift pushes hitCount by 3 per frame toward the centre until it passes
						// 15 either way.
						if( baseY < 0 )
						{
							hitCount = hitCount + 3;
							if(hitCount > 15)
								drifting = false;
						}
						else
						{
							hitCount = hitCount - 3;
							if( hitCount < -15 )
								drifting = false;
						}
					}
				}
		}
		
		
		updateStage = 5; 
		super.update();
		
		
		updateStage = 6; 

		// The road X delta shifts the pod sideways by 2.5 times its value, so dX 100 adds 250.
		int dX = Stage.roadDeltaX(spin, worldX);
		baseY += (dX<<1) + (dX>>1);
		spin += dX;
		
		updateStage = 7; 
		
		// A larger scale picks a lower frame: 1024 gives 0, 512 gives 3, and 0 gives 6, which is
		// clamped to 5.
		frame = (byte) ( 6 - ((6 * scale)>>10) );
		
		if( frame < 0 )
			frame = 0;
		if( frame >= 6 )
			frame = 5; 
		
		updateStage = 7; 
	}
	
	
	
	
	public final void draw( Graphics g )
	{
		
		// The pod is drawn only within 1024000 ahead of the player's scanPos.
		if( worldX > PodPlayer.scanPos && worldX < PodPlayer.scanPos + 1024000 )
		{
			// The mode follows |hitCount|: above 7 gives 3, 5 to 7 gives 2, and 1 to 4 gives 1,
			// while 0 keeps the previous mode. hitCount < 0 is passed as the last drawing flag.
			if(Math.abs(hitCount) > 7)
				frames[frame].setMode( 3 );
				else if( Math.abs(hitCount) > 4 )
					frames[frame].setMode( 2 );
				else if( Math.abs(hitCount) > 0 )
					frames[frame].setMode( 1 );
			
			int dY = screenZ - frames[frame].source.frameSize[3];
			
			// A sprite whose top lies below clipY is skipped, and this return also skips the
			// second block.
			if( dY > clipY )
				return;
			
			g.setClip( 0, 0, GameView.screenWidth, clipY );
			frames[frame].drawGlyphs( g, screenX - frames[frame].getWidth()/2, dY, frames[frame].mode, hitCount<0 );
			
			if( exploding )
				explosionSprites[frame].drawGlyphs(g, screenX - frames[frame].getWidth()/2, dY, explosionPhase[0], false );
			
			if( dying )
			{
				
				// Each dying phase adds a blast at a random offset. A negative nextInt remainder
				// lets the offset go either way, up to 2 * phase + 1 sideways and phase
				// vertically.
				explosionSprites[frame].drawGlyphs(g, 
						screenX - frames[frame].getWidth()/2 - (random.nextInt() % ((explosionPhase[0]+1) << 1)), 
						dY - (random.nextInt() % (explosionPhase[0]+1)), 
						(explosionPhase[0] % explosionFrames), false );
				explosionSprites[frame].drawGlyphs(g, 
						screenX - frames[frame].getWidth()/2 - (random.nextInt() % ((explosionPhase[1]+1) << 1)), 
						dY - (random.nextInt() % (explosionPhase[1]+1)), 
						(explosionPhase[1] % explosionFrames), false );
				explosionSprites[frame].drawGlyphs(g, 
						screenX - frames[frame].getWidth()/2 - (random.nextInt() % ((explosionPhase[2]+1) << 1)), 
						dY - (random.nextInt() % (explosionPhase[2]+1)), 
						(explosionPhase[2] % explosionFrames), false );
				explosionSprites[frame].drawGlyphs(g, 
						screenX - frames[frame].getWidth()/2 - (random.nextInt() % ((explosionPhase[3]+1) << 1)), 
						dY - (random.nextInt() % (explosionPhase[3]+1)), 
						(explosionPhase[3] % explosionFrames), false );
			}
		}
		
		// The pod is also drawn when wrapX exceeds the lap count, even outside the scan window; in
		// this block the dying blasts are placed from baseZ.
		if( wrapX > PodPlayer.lapCount )
		{
			if(Math.abs(hitCount) > 7)
				frames[frame].setMode( 3 );
				else if( Math.abs(hitCount) > 4 )
					frames[frame].setMode( 2 );
				else if( Math.abs(hitCount) > 0 )
					frames[frame].setMode( 1 );
			
			int dY = screenZ - frames[frame].source.frameSize[3];
			
			if( dY > clipY )
				return;
			
			g.setClip( 0, 0, GameView.screenWidth, clipY );
			frames[frame].drawGlyphs( g, screenX - frames[frame].getWidth()/2, dY, frames[frame].mode, hitCount<0 );
			
			if( exploding )
				explosionSprites[frame].drawGlyphs(g, screenX - frames[frame].getWidth()/2, dY, explosionPhase[0], false );
			
			if( dying )
			{
				explosionSprites[frame].drawGlyphs(g, screenX - frames[frame].getWidth()/2 + (random.nextInt() % explosionPhase[0] + 1), baseZ - (random.nextInt() % (explosionPhase[0]+1)), explosionPhase[0], false );
				explosionSprites[frame].drawGlyphs(g, screenX - frames[frame].getWidth()/2 + (random.nextInt() % explosionPhase[1] + 1), baseZ - (random.nextInt() % (explosionPhase[1]+1)), (explosionPhase[1] % explosionFrames), false );
				explosionSprites[frame].drawGlyphs(g, screenX - frames[frame].getWidth()/2 + (random.nextInt() % explosionPhase[2] + 1), baseZ - (random.nextInt() % (explosionPhase[2]+1)), (explosionPhase[2] % explosionFrames), false );
				explosionSprites[frame].drawGlyphs(g, screenX - frames[frame].getWidth()/2 + (random.nextInt() % explosionPhase[3] + 1), baseZ - (random.nextInt() % (explosionPhase[3]+1)), (explosionPhase[3] % explosionFrames), false );
			}
		}
	}

	
}
