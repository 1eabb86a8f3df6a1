package be.meldavex.dbw6000.app;

import be.meldavex.dbw6000.utils.Language;

import java.util.EnumSet;

public enum RIGHT{
	/**
	 * Masks: MANAGER 65536, PROG 4096, ENROL 2048, UNLOCK 1024, EVENT 512, VIEW 256. get() walks
	 * this declaration order.
	 */
	MANAGER(1<<16), PROG(4<<10), ENROL(2<<10), UNLOCK(1<<10), EVENT(1<<9), VIEW(1<<8);
	int bit;

	/**
	 * RIGHTs granted implicitly along with this one
	 * @return an EnumSet of the RIGHTs inherited by this RIGHT
	 */
	EnumSet<RIGHT> getInheritedRights(){
		switch(this){
		case EVENT:			return EnumSet.of(VIEW);
		case UNLOCK:		return EnumSet.of(VIEW);
		case ENROL:			return EnumSet.of(VIEW);
		case PROG:			return EnumSet.of(VIEW, UNLOCK);
		// MANAGER inherits every other right.
		case MANAGER:		return EnumSet.complementOf(EnumSet.of(MANAGER));
		default:			return EnumSet.noneOf(RIGHT.class);
		}
	}
	RIGHT(int bit){	this.bit=bit;	}
	
	@Override
	public String toString() {
		return name();
	}
	public String toString(Language lng) {
		return lng.get("RIGHT_"+name());
	}
	
	/**
	 * Converts an integer made out of bits into a set of RIGHTs
	 * @param maskEntity the bit mask to understand
	 * @return a set of RIGHTs, including inherited ones
	 */
	public static EnumSet<RIGHT> get(long maskEntity){
		EnumSet <RIGHT> es=EnumSet.noneOf(RIGHT.class);
		
		for(RIGHT r:EnumSet.range(RIGHT.MANAGER, RIGHT.VIEW))
			if( (maskEntity & r.bit) ==r.bit){
				es.add(r);
				es.addAll(r.getInheritedRights());
			}
		return es;
	}
	
	/**
	 * Sums up bits represented by this RIGHT and its inherited RIGHTs
	 * @return the bit mask
	 */
	public int getMask(){
		int dwMask=bit;
		for(RIGHT r : getInheritedRights())
			dwMask |= r.bit;
		return dwMask;
	}
	
	/**
	 * Removes RIGHTs that are already inherited from another RIGHT of the set
	 * @param rights a set of RIGHTs
	 * @return the shortest equivalent set
	 */
	public static EnumSet<RIGHT> compress(EnumSet<RIGHT> rights){
		// MANAGER alone covers the whole set. For example, {PROG, UNLOCK, VIEW} compresses to
		// {PROG}.
		if(rights.contains(MANAGER))	return EnumSet.of(MANAGER);
		EnumSet<RIGHT> compressedRights=EnumSet.noneOf(RIGHT.class);
		// Only direct inheritance is checked, which holds because no inherited right inherits
		// further rights itself.
		for(RIGHT r1:rights){
			boolean redundant=false;
			for(RIGHT r2:rights)
				if(r1 != r2 && r2.getInheritedRights().contains(r1)){
					redundant=true;
					break;
				}
			if(!redundant)
				compressedRights.add(r1);
		}
		return compressedRights;
	}
	
}
