package temp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.GameProgress;

// Classe MIDlet principale :
public class DBlocksDeluxe extends MIDlet {
	public static DBlocksDeluxe instance; 
	public BitmapFont font;
	
	//Insatnce des préférences du jeu :
	public GameProgress pref = new GameProgress();
	//Le canevas du jeu :
	public GameCanvas MainCanvas;
	private boolean started = false;//False par défaut
	
	public int couleurCurseur = 0xddd47c;

	//Création de L'instance du jeu :
	public DBlocksDeluxe(){
		// Set before the font and canvas are built, so static code such as quitApp and
		// loadLanguageFlag can reach this object.
		instance = this;		
		this.font = new BitmapFont(pref.language);
		this.MainCanvas = new GameCanvas(this);
		// The font was built with the default language, so it is reloaded once the saved language
		// is known.
		pref.load();//Chargement des préférences du joueur (langue)
		font.loadLanguage(pref.language);		
	}
	
	//Lancemement du jeu :
	public void startApp() {
		// startApp runs again after each pause; only the first call sets up the screen and starts
		// the thread.
		if (!started) {
			started = true; 
			Display.getDisplay(this).setCurrent(this.MainCanvas);
			// Assigns 0 to imageSet and passes that same 0 to setScreen.
			this.MainCanvas.setScreen(this.MainCanvas.imageSet=0);//premier écran
			this.MainCanvas.loadImages(0);
			this.MainCanvas.gameThread.start();//Et on lance le thread du jeu
		}
		else{
			this.MainCanvas.maybePlayMusic();
		}
	}  
	
	//Mise en pause du jeu :
	public void pauseApp(){		
		try  {		
			this.MainCanvas.stopMusic();
		}
		catch (Exception e) {}
	}  

	//Quitter le jeu :
	public static void quitApp(){ 
		instance.destroyApp(true);  
		instance.notifyDestroyed();  
		instance = null;
	}  
	
	//Quitter le jeu : sauvegarde des préférences
	public void destroyApp(boolean unconditional){ 
		pref.save();
	}  
}
