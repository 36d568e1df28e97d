/*
 * Draws a track marker at a fixed lateral offset and height: two grey posts with a white bar
 * between them, sized by its distance ahead of Stage.lastTrackPosition.
 */
import javax.microedition.lcdui.Graphics;

public final class Gauge extends GameObject
{
	public Gauge() 
	{
		kind = 8;
	}
	
	
	public final void spawn( int x, int y, int z )
	{
		super.spawn( x, y, z );
		
		// Every gauge sits at the same side offset and height, whatever spawn receives.
		baseY = -71680;
		baseZ = 0xF000;
	}
	
	
	
	public final void update()
	{
		super.update();
	}
	
	
	
	public final void draw( Graphics g )
	{
		if( screenZ > clipY )
			return;

		g.setClip( 0, 0, GameView.screenWidth, clipY );
		
		int dW, dH, thickness;
		
		int dX = worldX - Stage.lastTrackPosition;
		// These sizes shrink with distance ahead of lastTrackPosition, while the width follows scale (1024
		// gives 210).
		dH = (128*(FixedMath.divide( 65536, dX ))) >> 10;
		dW = (scale * 210) >> 10;
		thickness = (128*(FixedMath.divide( 5120, dX ))) >> 10;
		// The posts stay at least one pixel wide at any distance.
		if( thickness < 1 )
			thickness = 1;
		
		int dY = (128*(FixedMath.divide( 10240,dX ))) >> 10;
		
		g.setColor( 0x666666 );
		g.fillRect( screenX - thickness , screenZ, thickness, dH );
		g.fillRect( screenX + dW , screenZ, thickness, dH );
		g.setColor( 0xFFFFFF );
		g.fillRect( screenX, screenZ, dW, dY );
	}
	

}
