package fr.bradevio.timsscr.jsmartcard;

/**
 * Countries by their NationNumeric code (Annex 1B), from 0x00 to 0x33.
 */
public class Pays {

	/**
	 * LIBELLE[code][0] is the distinguishing sign of the country, LIBELLE[code][1] its name.
	 */
	public static final String[][] LIBELLE = {
		{ "", "Aucun" }, // 00
		{ "A", "Autriche" }, // 01
		{ "AL", "Albanie" }, // 02
		{ "AND", "Andorre" }, // 03
		{ "ARM", "Arm\u00e9nie" }, // 04
		{ "AZ", "Azerba\u00efdjan" }, // 05
		{ "B", "Belgique" }, // 06
		{ "BG", "Bulgarie" }, // 07
		{ "BIH", "Bosnie-Herz\u00e9govine" }, // 08
		{ "BY", "Bi\u00e9lorussie" }, // 09
		{ "CH", "Suisse" }, // 0A
		{ "CY", "Chypre" }, // 0B
		{ "CZ", "R\u00e9publique tch\u00e8que" }, // 0C
		{ "D", "Allemagne" }, // 0D
		{ "DK", "Danemark" }, // 0E
		{ "E", "Espagne" }, // 0F
		{ "EST", "Estonie" }, // 10
		{ "F", "France" }, // 11
		{ "FIN", "Finlande" }, // 12
		{ "FL", "Liechtenstein" }, // 13
		{ "FR", "\u00celes F\u00e9ro\u00e9" }, // 14
		{ "UK", "Royaume-Uni" }, // 15
		{ "GE", "G\u00e9orgie" }, // 16
		{ "GR", "Gr\u00e8ce" }, // 17
		{ "H", "Hongrie" }, // 18
		{ "HR", "Croatie" }, // 19
		{ "I", "Italie" }, // 1A
		{ "IRL", "Irlande" }, // 1B
		{ "IS", "Islande" }, // 1C
		{ "KZ", "Kazakhstan" }, // 1D
		{ "L", "Luxembourg" }, // 1E
		{ "LT", "Lituanie" }, // 1F
		{ "LV", "Lettonie" }, // 20
		{ "M", "Malte" }, // 21
		{ "MC", "Monaco" }, // 22
		{ "MD", "Moldavie" }, // 23
		{ "MK", "Mac\u00e9doine" }, // 24
		{ "N", "Norv\u00e8ge" }, // 25
		{ "NL", "Pays-Bas" }, // 26
		{ "P", "Portugal" }, // 27
		{ "PL", "Pologne" }, // 28
		{ "RO", "Roumanie" }, // 29
		{ "RSM", "Saint-Marin" }, // 2A
		{ "RUS", "Russie" }, // 2B
		{ "S", "Su\u00e8de" }, // 2C
		{ "SK", "Slovaquie" }, // 2D
		{ "SLO", "Slov\u00e9nie" }, // 2E
		{ "TM", "Turkm\u00e9nistan" }, // 2F
		{ "TR", "Turquie" }, // 30
		{ "UA", "Ukraine" }, // 31
		{ "V", "Vatican" }, // 32
		{ "YU", "Yougoslavie" }  // 33
	};
}
