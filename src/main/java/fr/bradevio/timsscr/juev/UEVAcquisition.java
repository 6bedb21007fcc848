/*
 * Runs a full download from the device over a PL2303 link and uploads the results by FTP. process
 * opens the connection, the diagnostic session and the download request in that order. It then
 * walks the command table in tableFichier and writes each reply into a private temporary file,
 * reading multi-part replies by asking for numbered follow-on parts. The information part, always
 * read, supplies the naming data, the date range used to rebuild the table and whether a card is
 * present, which decides whether the card part is read into its own file. setConnector must be
 * called before process.
 */
package fr.bradevio.timsscr.juev;

import android.app.Activity;
import android.content.Context;

import fr.bradevio.timsscr.jsmartcard.DriverCardAcquisition;
import fr.bradevio.timsscr.jsmartcard.Pays;
import fr.bradevio.timsscr.ui.ProgressView;
import fr.bradevio.timsscr.utils.Fonctions;
import fr.bradevio.timsscr.utils.TimsPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class UEVAcquisition {
	private static final String ACTION_USB_PERMISSION = "com.prolific.pl2303hxdsimpletest.USB_PERMISSION";
	private UEVConnection uevConnection=null;
	/**
	 * Holds the command table; process builds it with makeFirstTable and may rebuild it with
	 * makeTable once the information part has been read.
	 */
	private UevStructure tableFichier=new UevStructure();
	private ProgressView progressView=null;
	private String driverCardFilePath=null,uevFilePath="temp.V1B";
	private boolean fromLast=true;
	private Activity parent=null;
	
	public UEVAcquisition(Activity act){
		parent=act;
	}

	public void setConnector(PL2303Driver driver){
		uevConnection=new UEVConnection(new PL2303Connector(driver));
	}

	/**
	 * 
	 * Fixe le progress
	 * 
	 * @param progressView	Instance de progress
	 */
	public void setProgressView(ProgressView progressView){
		this.progressView=progressView;
	}

	/**
	 * Returns SUCCESS when the transfers succeed, and -5, -4 or -3 when the connection, session or
	 * download request fails. A command failing mid-read returns the connection's own code. ERROR
	 * comes back on end-of-download, end-of-communication or transfer failure, or on any
	 * exception.
	 */
	public int process(){
		int retVal = 0;
		try{
			String dd=null;
			FileOutputStream fileOutputStream=null;
			boolean driverCard=false;
			String finalName="";
			
			if (progressView != null) {
				progressView.setVisible(true);
				progressView.setMinimum(0);
				progressView.setText("initialisation");
			}

			// S'il doit se connecter au UEV depuis la dernière communication ou depuis les dates de début et de fin de lecture des données
			this.fromLast=TimsPreference.getInstance(parent).getBoolean("uev_last_download",true);
			
			// Création d'un fichier temporaire pour y stocker les données
			fileOutputStream=parent.openFileOutput(uevFilePath,Context.MODE_PRIVATE);
			
			// Formats a date as ten digits: two-digit year, month, day, hour and minute; used in
			// file names.
			SimpleDateFormat sdf=new SimpleDateFormat("yyMMddHHmm");
			if ((retVal=uevConnection.etablishConnexion())!=BasicUEVConnection.SUCCESS) {
				fileOutputStream.flush();
				fileOutputStream.close();
				retVal=-5;
			} else if ((retVal=uevConnection.openDiagnosticSession())!=BasicUEVConnection.SUCCESS) {
				fileOutputStream.flush();
				fileOutputStream.close();
				retVal=-4;
			} else if ((retVal=uevConnection.downloadRequest())!=BasicUEVConnection.SUCCESS) {
				fileOutputStream.flush();
				fileOutputStream.close();
				retVal=-3;
			} else {
				tableFichier.makeFirstTable();				

				if (progressView != null)
					progressView.setMaximum(tableFichier.arrayRead.length);

				// The bound and the entries are reread from tableFichier.arrayRead on each pass,
				// so if makeTable replaces the array, the new table governs the remaining passes.
				for(int j=0;j<tableFichier.arrayRead.length;j++){

					if (progressView != null) {
						progressView.incrementValue(1);					
						progressView.setText("lecture "+tableFichier.arrayRead[j]);
					}

					int k=1;
					System.out.println("readUev() select trame = "+tableFichier.arrayRead[j]+" part "+k);
					// The first four hex characters select the part; only the information part and
					// parts whose key is enabled in preferences are read.
					String part=tableFichier.arrayRead[j].substring(0, 4);
					if(Integer.parseInt(part, 16)==UevProperty.OFFSET_INFORMATION || TimsPreference.getInstance(parent).getBoolean(part)) {
						// The card part is skipped unless the information part reported a card in
						// the slot.
						if(Integer.parseInt(part, 16)==UevProperty.OFFSET_CARD&&!driverCard){
							System.out.println("#UEVAcquisition.readUev()# no card... skip 06 part");
						}else{

							if(Integer.parseInt(part, 16)==UevProperty.OFFSET_CARD){
								// From here on, writes go to a separate file named by the date
								// text dd, after the main file is closed.
								driverCardFilePath=dd;
								fileOutputStream.flush();
								fileOutputStream.close();
								fileOutputStream=parent.openFileOutput(driverCardFilePath,Context.MODE_PRIVATE);
							}

							retVal=uevConnection.sendCommand(tableFichier.arrayRead[j]);

							if(retVal==BasicUEVConnection.SUCCESS||retVal==BasicUEVConnection.DATA_UNAVAILABLE){

								if(retVal!=BasicUEVConnection.DATA_UNAVAILABLE){
									String buffer=uevConnection.getLastResponse();
									System.out.println("#UEVAcquisition.readUev()# write the buffer !");

									// Each part begins with Fonctions.charify of "76" and of the
									// command's third and fourth hex digits. The reply follows,
									// minus four header chars when it is full length, otherwise
									// two.
									String toWrite=Fonctions.charify("76");
									toWrite+=Fonctions.charify(tableFichier.arrayRead[j].substring(2, 4));
									toWrite+=buffer.substring(255 <= buffer.length() ? 4 : 2);									
									System.out.println("#UEVAcquisition.readUev()# on ecrit dans le fichier "+Fonctions.hexify(toWrite.getBytes(Charset.forName("ISO-8859-1"))));
									fileOutputStream.write(toWrite.getBytes(Charset.forName("ISO-8859-1")));

									// A full-length response means more parts follow
									while(255<=uevConnection.getLastResponse().length()){
										if (progressView != null)
											progressView.setText("lecture "+tableFichier.arrayRead[j]+" part "+k);

										k++;
										System.out.println("readUev() select trame = "+part+" part "+k);
										// The follow-on command is "8376" plus k as four hex
										// digits, e.g. k=2 gives "83760002" and k=17 gives
										// "83760011".
										String nb=Integer.toHexString(k);

										while(4!=nb.length())
											nb="0"+nb;

										String cmd="8376"+nb;


										retVal=uevConnection.sendCommand(cmd);
										if(retVal==BasicUEVConnection.SUCCESS||retVal==BasicUEVConnection.DATA_UNAVAILABLE){

											if(retVal==BasicUEVConnection.DATA_UNAVAILABLE){
												System.out.println("readUev() DATA_UNAVAILABLE");
											}
											else {
												buffer=uevConnection.getLastResponse();

												// Only the second part of the information reply
												// carries these fields, read at fixed offsets of its
												// ISO-8859-1 bytes.
												if(Integer.parseInt(part, 16)==UevProperty.OFFSET_INFORMATION&&k==2&&retVal==BasicUEVConnection.SUCCESS){
													System.out.println("readUev() on recupere immatriculation et pays... ");

													// The country byte indexes Pays.LIBELLE, whose first
													// column becomes the file name prefix.
													int pays=UevProperty.bytesToInt(buffer.getBytes(Charset.forName("ISO-8859-1")),158, 1);
													String cp=Pays.LIBELLE[pays][0];
													System.out.println("readUev() code pays = "+pays+" ("+cp+")");

													String immat=buffer.substring(160,173);
													System.out.println("readUev() immat = "+immat);

													byte [] byteBuffer = buffer.getBytes(Charset.forName("ISO-8859-1")); 

													int datel=Fonctions.bytesToInt(byteBuffer,173, 4);
													// Values are seconds counts; the long cast keeps the
													// multiplication by 1000 from overflowing int above
													// about 2,147,483 seconds.
													Date date=new Date((long)datel*(long)1000);								

													datel=Fonctions.bytesToInt(byteBuffer,177, 4);
													Date minDownloadableTime=new Date((long)datel*(long)1000);								

													datel=Fonctions.bytesToInt(byteBuffer,181, 4);
													Date maxDownloadableTime=new Date((long)datel*(long)1000);								

													datel=Fonctions.bytesToInt(byteBuffer,186, 4);
													Date lastDownloadTime=new Date((long)datel*(long)1000);											


													dd=sdf.format(date);													

													finalName=cp+immat+dd+".V1B";

													// With the default preference the range runs from
													// the last download time to now; otherwise it runs
													// from uev_begin to uev_end, parsed as dd/MM/yyyy.
													if(fromLast){
														System.out.println("Download from "+lastDownloadTime);
														
														tableFichier.makeTable(lastDownloadTime.getTime(), new Date().getTime());
													}else{
														Date begin=Fonctions.stringToDate(TimsPreference.getInstance(parent).getString("uev_begin"),"dd/MM/yyyy");
														Date end=Fonctions.stringToDate(TimsPreference.getInstance(parent).getString("uev_end"),"dd/MM/yyyy");

														System.out.println("Download from "+begin+" to "+end);														
														tableFichier.makeTable(begin.getTime(), end.getTime());
													}

													byte b=byteBuffer[185];

													System.out.println("SlotStatus = "+b);

													// A slot status byte of 0x41 or 0x14 counts as a
													// card present; any other value leaves driverCard
													// false.
													if(b!=0x41&&b!=0x14){
														System.out.println("Card out");
													}else{ 
														System.out.println("Card in");
														driverCard=true;
													}

												}

												// Follow-on parts drop only the four header chars;
												// the part header is written once, with the first
												// reply.
												toWrite=buffer.substring(4);
												System.out.println("#UEVAcquisition.readUev()# on ecrit dans le fichier "+Fonctions.hexify(toWrite.getBytes(Charset.forName("ISO-8859-1"))));
												fileOutputStream.write(toWrite.getBytes(Charset.forName("ISO-8859-1")));
											}
										}
										else{
											System.out.println("readUev() return error "+retVal);
											fileOutputStream.flush();
											fileOutputStream.close();
											return retVal;
										}
									}



								}
								else{
									System.out.println("readUev() DATA_UNAVAILABLE");
								}

							}
							else{
								System.out.println("readUev() return error "+retVal);
								fileOutputStream.flush();
								fileOutputStream.close();
								return retVal;
							}


						}
					}else{
						if (progressView != null) {
							progressView.setText("not requested");
						}
						System.out.println("readUev() skip "+part+" (not checked in preferences)");
					}
				}

				if (progressView != null)
					progressView.setText("fermeture de la connexion");

				// The file is closed before the session ends, so its bytes are complete before the
				// FTP transfer.
				fileOutputStream.flush();
				fileOutputStream.close();

				if(uevConnection.endOfDownload()==BasicUEVConnection.ERROR){
					retVal=BasicUEVConnection.ERROR;
				}
				else if(uevConnection.endOfCommunication()==BasicUEVConnection.ERROR){
					retVal=BasicUEVConnection.ERROR;
				}
				else{

					if (progressView != null)
						progressView.setText("connexion fermee, transfert des donnees");

					// The temporary file is deleted only after a successful transfer, so a failed
					// upload leaves it in storage.
					if(!Fonctions.transferFTPFile(parent, uevFilePath,finalName)) {
						System.out.println("#UEVAcquisition.readUev()# erreur de transfert");
						retVal=BasicUEVConnection.ERROR;
					}
					else{
						(new File(parent.getFilesDir(), uevFilePath)).delete();


						// The card file is uploaded only when a card was seen and the card
						// preference key, OFFSET_CARD in lowercase hex, is enabled. A failure here
						// returns ERROR at once.
						if(driverCard&&TimsPreference.getInstance(parent).getBoolean(Integer.toHexString(UevProperty.OFFSET_CARD))){
							String finalCardName=DriverCardAcquisition.getCardName(driverCardFilePath,parent);
							if(!Fonctions.transferFTPFile(parent, driverCardFilePath,finalCardName)) {
								System.out.println("#UEVAcquisition.readUev()# erreur de transfert");
								return BasicUEVConnection.ERROR;
							}
							else{
								(new File(parent.getFilesDir(), driverCardFilePath)).delete();
							}
						}
						retVal=BasicUEVConnection.SUCCESS;
					}				
				}
			}
		} catch (Exception ex) {
			System.out.println("#UEVAcquisition.readUev()# erreur "+ex.getMessage()+" "+ex.getStackTrace()[0].toString());
			ex.printStackTrace();
			retVal=BasicUEVConnection.ERROR;
		}
		return retVal;	
	}
}
