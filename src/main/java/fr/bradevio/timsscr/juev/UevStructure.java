package fr.bradevio.timsscr.juev;

public class UevStructure {

	public String arrayFE[] = { "01", "02", "03", "04", "05", "06" };
	public String arrayRead[];

	public void makeTable(long start, long stop) {
		
		int k = 0;
		
		// Modifications des timestamp pour avoir le timestamp correspondant AU DAY 0h00 du jour concerne en utilisant le modulo
		stop = stop - (stop % (86400 * 1000));
		// Truncates to UTC midnight, so 90000000 ms becomes 86400000.
		start = start - (start % (86400 * 1000));
		
		int nombreJour = (int) ((stop - start) / (86400 * 1000)) + 1;
		// One entry per FE id, except "02", which gets one per day. Three days gives 6 + 3 - 1 = 8
		// entries. Expects stop on or after start's day.
		int nombreDemande = (arrayFE.length + nombreJour) - 1;
		
		arrayRead = new String[nombreDemande];

		// Boucle sur les identifiants FE
		for (int i = 0; i < arrayFE.length; i++) {
			
			// Opquet 02 : une lecture par jour
			if (arrayFE[i].equalsIgnoreCase("02")) {
				
				// boucle tant que le Timestamp end n'est pas atteint
				while (start <= stop) {
					
					// Seconds, in lowercase hex without padding.
					String time = Long.toString(start/1000, 16); // Conversion du Timestamp au format HEX
					arrayRead[k] = "36" + "02" + time; // construction de l'identifiant de lecture
					start = start + (86400*1000); // On ajoute un jour au Timestamp
					k++;
				}
			} else {
				// Boucle sur les autres Opquet
				arrayRead[k] = "36" + arrayFE[i];
				k++;
			}
		}
	}

	public void makeFirstTable() {
		
		// Cree une table de lecture à partir des premiers OPquet des datasets
		arrayRead = new String[arrayFE.length];
	
		for(int i=0;i<arrayFE.length;i++) {			
			arrayRead[i] = "36"+arrayFE[i];
		}
		afficheTable();
	}
	
	public void afficheTable() {
		
		String toprint = "";
		for(int z=0;z<arrayRead.length;z++) {
			toprint = toprint + "[" + z + "]" + arrayRead[z] + "\n";
		}
	}
}
